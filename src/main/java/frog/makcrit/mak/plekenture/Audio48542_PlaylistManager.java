/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a saved playlist
 * from a file, expands the current playlist with tracks from string-array resources, and saves it
 * back. Each job records its progress as a PlaylistStatus, both in memory and in shared
 * preferences, and reports its outcome through local broadcasts. The loaded or expanded playlist
 * is kept in a static field that other code reads and replaces through getCurrentPlaylist and
 * setCurrentPlaylist. A CANCEL intent is handled in onStartCommand on the main thread, where it
 * flags and cancels the current loader or expander; the load and expand paths check for that once
 * their work returns.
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

public class Audio48542_PlaylistManager extends IntentService
{

   /**
    * Written only through setStatus; this in-memory copy is what broadcastError and the NOT_LOADED
    * broadcast put in their STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
    * while onHandleIntent runs on the worker thread.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Set by a CANCEL intent and never cleared in this class; once true, later LOAD jobs on this
    * instance end in CANCELLED_LOADING and EXPAND jobs skip the expansion.
    */
   private volatile boolean cancelled;

   // The current shared playlist
   private static Playlist sharedPlaylist;

   /**
    * Obtained in onCreate, and every broadcast goes through it, so the broadcasts stay inside the
    * app process.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * The status is also persisted here under the key "STATUS", so the static readStatus queries can
    * read it without a running service.
    */
   private static final String PREFS_NAME = "frog.makcrit.mak.plekenture.Audio48542.PlaylistManager";
   /**
    * Intents sent to the service use this prefix directly, while broadcast actions extend it with
    * "broadcast."; getActionPrefix hands it to other code.
    */
   private static final String ACTION_PREFIX = "frog.makcrit.mak.plekenture.Audio48542.PlaylistManager.";
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
   private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   /**
    * Extra keys use a separate prefix from the actions, so they do not start with ACTION_PREFIX.
    */
   private static final String EXTRA_PREFIX = "frog.makcrit.mak.plekenture.PlaylistManager.extra.";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

   /**
    * Builds an explicit LOAD intent. Its max age of 0 turns off the staleness check in
    * loadPlaylist, so a saved file of any age is accepted; the one-day default in onHandleIntent
    * applies only when the extra is absent.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      final Intent intent = new Intent(ACTION_LOAD, null, context,
              Audio48542_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   public Audio48542_PlaylistManager()
   {
      super("Audio48542_PlaylistManager");
   }

   /**
    * Returns the loaded playlist, or null when the load was cancelled or failed or the file is
    * stale, missing or unreadable. The new loader is stored in the field before loading so
    * onStartCommand and onDestroy can cancel it midway.
    */
   private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // The time is taken before the load, so the age is measured from the start of the
            // load.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // Note that the loader can have been cancelled by onStartCommand()
            if (loader.isCancelled() || loader.hasFailed())
            {
               // No status is set here, so it stays LOADING as onHandleIntent left it.
               return playlist;
            }
            // Example with a max age of 86,400,000 (one day): a file stamped 90,000,000 ms before
            // now gives an age of 90,000,000, which exceeds the limit, so STALE is set and null
            // returned. A timestamp later than now gives a negative age and is treated as stale
            // too.
            long age = now - loader.timestamp;
            // If maxAgeInMilliseconds has been set, check the saved playlist age
            if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds))
            {
               // The playlist is older than the preferred maximum age
               setStatus(PlaylistStatus.STALE);
               return playlist;
            }
            else
            {
               // Status becomes FRESH only after getPlaylist returns, and AudioService is told of
               // the playlist before onHandleIntent broadcasts it.
               playlist = loader.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            }
         }
         catch (final FileNotFoundException e)
         {
            // FileNotFoundException is caught ahead of its superclass IOException, so a missing
            // file is reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (final IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Returns UNKNOWN when nothing was ever stored. valueOf throws IllegalArgumentException for a
    * stored name that matches no constant; setStatus only ever writes name() values.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
              MODE_PRIVATE);
      if (prefs != null)
      {
         if (prefs.contains("STATUS"))
         {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   /**
    * Replaces the static playlist that the next EXPAND or SAVE job reads; there is no
    * synchronization around it.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      sharedPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
    * broadcast. Otherwise a loader wrapping the playlist writes it, and SAVED is followed by a
    * PLAYLIST_SAVED broadcast carrying the filename.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);
      // Save the playlist to the given file
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
         return;
      }
      try
      {
         loader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         final Intent intent = new Intent();
         intent.setAction(ACTION_PLAYLIST_SAVED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(EXTRA_FILENAME, filename);
         localBroadcastManager.sendBroadcast(intent);
      }
      catch (final IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Memory is updated first, then preferences. commit() writes synchronously, so a readStatus
    * call made after this returns sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
              MODE_PRIVATE);
      if (prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * Reads the in-memory status, so callers run setStatus first for the STATUS extra to carry the
    * error; a null filename or id is left out of the intent.
    */
   private void broadcastError(String filename, String playlistId)
   {
      final Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      localBroadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist()
   {
      return sharedPlaylist;
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING also counts as loading.
    */
   static boolean isLoading(ContextWrapper contextWrapper)
   {
      final PlaylistStatus currentStatus = readStatus(contextWrapper);
      return currentStatus == PlaylistStatus.LOADING
              || currentStatus == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING also counts as saving; an expand job can end in savePlaylist when its save flag is
    * set.
    */
   static boolean isSaving(ContextWrapper contextWrapper)
   {
      final PlaylistStatus currentStatus = readStatus(contextWrapper);
      return currentStatus == PlaylistStatus.SAVING
              || currentStatus == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Created here because IntentService delivers intents only after onCreate.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Marks a loader that is still loading or saving as cancelled unless the status is SAVING,
      // so a save in progress is not cancelled. A pending or running expander is always cancelled.
      if (status != PlaylistStatus.SAVING && loader != null
              && (loader.isLoading() || loader.isSaving()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Runs on the worker thread, one intent at a time in arrival order; a null intent does nothing.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         Playlist newPlaylist = null;
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
            final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000L);
            // A missing or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            newPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
            // Note that 'cancelled' can have been set by onStartCommand()
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }
            // A null result covers stale, missing, unreadable and failed loads. The STATUS extra
            // tells them apart with STALE, NOT_FOUND, ERROR_LOADING or, after a loader failure,
            // LOADING.
            if (newPlaylist == null)
            {
               final Intent loadIntent = new Intent();
               loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
               loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
               loadIntent.putExtra(EXTRA_STATUS, status.name());
               loadIntent.putExtra(EXTRA_FILENAME, filename);
               localBroadcastManager.sendBroadcast(loadIntent);
            }
            else
            {
               if (newPlaylist != null)
               {
                  final Intent loadIntent = new Intent();
                  loadIntent.setAction(ACTION_PLAYLIST_LOADED);
                  loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The static playlist is replaced before the broadcast, so receivers calling
                  // getCurrentPlaylist get the new one.
                  sharedPlaylist = newPlaylist;
                  loadIntent.putExtra(EXTRA_FILENAME, filename);
                  loadIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                  localBroadcastManager.sendBroadcast(loadIntent);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            // A local snapshot, so a setCurrentPlaylist call from another thread cannot swap the
            // playlist partway through the expansion.
            Playlist _sharedPlaylist = sharedPlaylist;
            if (_sharedPlaylist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            playlistId = _sharedPlaylist.id;
            // A missing id extra reads as 0, and getStringArray(0) throws
            // Resources.NotFoundException, so all four ids have to be supplied.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: an empty filename disables saving even with the flag set, while a null
            // filename passes this check and reaches savePlaylist, which then reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled)
            {
               // Note that 'cancelled' can be set by onStartCommand()
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, _sharedPlaylist.id);
            }
            else if (_sharedPlaylist != null)
            {
               final Resources resources = getResources();
               if (resources != null)
               {
                  // The expander takes its id and name from the snapshot, and the lines below copy
                  // link, description, author and imageUrl onto it before expand and build.
                  expander = new Playlist.PlaylistExpander(_sharedPlaylist.id, _sharedPlaylist.name);
                  if (expander != null)
                  {
                     final String[] files = resources.getStringArray(filesResId);
                     final String[] titles = resources.getStringArray(titlesResId);
                     final String[] descriptions = resources.getStringArray(descriptionsResId);
                     final String[] trackTypesStr = resources.getStringArray(trackTypesResId);
                     expander.link = _sharedPlaylist.link;
                     expander.description = _sharedPlaylist.description;
                     expander.author = _sharedPlaylist.author;
                     expander.imageUrl = _sharedPlaylist.imageUrl;
                     newPlaylist = expander.expand(files, titles, descriptions,
                              trackTypesStr).build();
                  }
               }
            }
            // Cancellation is checked before the result, so a playlist built by an expander that
            // was cancelled meanwhile is never stored or broadcast.
            if (expander != null && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            }
            else if (newPlaylist != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(_sharedPlaylist);
               if (newPlaylist != null)
               {
                  final Intent expandIntent = new Intent();
                  expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                  expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The static playlist is replaced before the broadcast, as in LOAD.
                  sharedPlaylist = newPlaylist;
                  expandIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                  localBroadcastManager.sendBroadcast(expandIntent);
               }
               // Saving runs after the EXPANDED broadcast and moves the status on to SAVING, then
               // to SAVED or ERROR_SAVING.
               if (saveAfterExpanding)
               {
                  savePlaylist(newPlaylist, filename);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Saves whatever the static playlist holds at this moment; a null playlist leads to
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand()
         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
    * expander while a job is still running in onHandleIntent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (loader != null)
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null)
         {
            expander.cancel();
         }
         // Without a start id, stopSelf asks the service to stop even with intents still queued.
         stopSelf();
      }
      // The superclass call queues every intent for onHandleIntent, CANCEL included; the other
      // actions reach their handlers only through this call.
      return super.onStartCommand(intent, flags, startId);
   }
}
