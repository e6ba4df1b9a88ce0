/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a LocalBroadcastManager intent whose action starts with
 * getActionPrefix(). Each step records a PlaylistStatus both in the volatile field and in
 * SharedPreferences, so other components can poll it through readStatus and the isLoading,
 * isSaving and isExpanding helpers. The static currentPlaylist links the requests: a successful
 * load or expand stores its result there, and expand and save read it, so a load has to come
 * before either. A CANCEL intent is acted on early in onStartCommand on the main thread, where it
 * flags the loader and expander that onHandleIntent is using.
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
 * Playlisti laadimise, expanding ja salvestamise komponent.
 *
 */
public class Audio47377_PlaylistManager extends IntentService
{
  /**
   * Action and broadcast names are built by appending suffixes such as "action.LOAD" to this
   * prefix, so onHandleIntent, onStartCommand and any receivers must all match it exactly.
   */
  public static String getActionPrefix()
  {
    return "frog.makcrit.mak.plekenture.Audio47377.PlaylistManager.";
  }
  
  /**
   * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
   * worker thread; broadcastError and the not-loaded broadcast copy its name into the STATUS
   * extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Hold the loader and expander in use so that onStartCommand and onDestroy can cancel them from
   * the main thread; savePlaylist replaces loader with one that saves.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Never cleared once set, so any LOAD or EXPAND this instance handles afterwards ends as
   * cancelled.
   */
  private volatile boolean cancelled;
  
  /**
   * Static, so the playlist outlives a single service instance; other classes reach it through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  
  public Audio47377_PlaylistManager()
  {
    super("Audio47377_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    // Puts 0 as the max age, which loadPlaylist treats as no limit, so a playlist loaded through
    // this intent is never rejected for its age.
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio47377_PlaylistManager.class);
    intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return intent;
  }
  
  /**
   * Returns the playlist only when the loader neither failed nor was cancelled and the age check
   * passes, and in that case also hands it to AudioService. Otherwise it returns null and the
   * status holds the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
   * reports failure or cancellation without throwing. The new loader is stored in the field before
   * loading, so a CANCEL that arrives meanwhile can reach it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
  {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    
    if(loader != null)
    {
      try
      {
        // The time is taken before loading starts, so lateness is measured from when the request
        // began, not from when reading finished.
        long currTime = System.currentTimeMillis();
        loader.load(this, filename);
        
        // kontrollime, kas laadimine oli ootuspärane:
        if(!loader.isCancelled() && !loader.hasFailed())
        {
          // liiga vana playlisti ei kasuta (maxAgeMilliSecs <= 0 tähendab piiranguta):
          long lateness = currTime - loader.timestamp;
          // With the one-day limit of 86400000 ms, a timestamp 90000000 ms old gives a lateness
          // above the limit and so STALE. A timestamp in the future gives a negative lateness and
          // is also stale, while a limit of 0 or less accepts any age.
          if(!(maxAgeMilliSecs > 0 && (lateness < 0 || lateness > maxAgeMilliSecs)))
          {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch(FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
      catch(IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = context.getSharedPreferences("frog.makcrit.mak.plekenture.Audio47377.PlaylistManager", Context.MODE_PRIVATE);
    // The key is read only if it is present, so before any setStatus call this returns UNKNOWN.
    if(pref != null && pref.contains("STATUS")) status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving, so an expand shows up in both
    // checks.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

  @Override
  public void onCreate()
  {
    super.onCreate();   
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // katkestame pooleliolevad operatsioonid ilma broadcasti või statusemuudatuseta;
    // salvestamine jääb lõpuni.
    
    if(status != PlaylistStatus.SAVING)
    {
      if(loader != null && (loader.isLoading() || loader.isSaving())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
    super.onDestroy();
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences pref = getSharedPreferences("frog.makcrit.mak.plekenture.Audio47377.PlaylistManager", Context.MODE_PRIVATE);
    if(pref != null)
    {
      SharedPreferences.Editor edit = pref.edit();
      
      if(edit != null)
      {
        edit.putString("STATUS", status.name());
        // commit writes synchronously, so a readStatus from another component right after this
        // returns sees the new value.
        edit.commit();
      }
    }
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent != null)
    {
      String action = intent.getAction();
      
      if((getActionPrefix() + "action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
        // Intents from createLoadIntent always carry 0, so this default applies only to LOAD
        // intents that lack the extra.
        long maxAgeMilliSecs = intent.getLongExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);   // per default 1 ööpäev.            
        if(filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          
          // Cancellation is checked before the result, so a playlist that finished loading after a
          // CANCEL arrived is not broadcast as loaded and does not become currentPlaylist.
          if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if(playlist != null)
          {
            broadcastPlaylistLoaded(filename, playlist);
          }
          else
          {
            Intent resultIntent = new Intent();
            resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status extra tells receivers why nothing was loaded, for example STALE or
            // NOT_FOUND.
            resultIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name());
            resultIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(resultIntent);
          }
        }
      }
      else if((getActionPrefix() + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Expanding works on the playlist stored by the last successful load or expand; if there
        // is none, ERROR_EXPANDING is broadcast with neither a filename nor an ID.
        Playlist input = getCurrentPlaylist();
        if(input == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, (String)null);
          return;
        }
        
        String playlistID = input.id;
        
        // Each ID defaults to 0 when absent and is later passed to getStringArray, which throws
        // Resources.NotFoundException for an ID it cannot resolve.
        int filesID = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesID = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsID = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesID = intent.getIntExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
        String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
        
        // A save after the expand needs both the SAVE_AFTER_EXPANDING flag and a filename other
        // than the empty string; savePlaylist additionally rejects a null filename.
        boolean save = !"".equals(filename) && intent.getBooleanExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        
        Playlist expanded = null;
        if(cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String)null, input.id);
        }
        else if(input != null)
        {
          Resources res = getResources();
          if(res != null)
          {
            // The expander is stored in the field before expand runs, so a CANCEL during the
            // expand can call cancel on it; the metadata that the arrays do not supply is copied
            // over from the input.
            expander = new Playlist.PlaylistExpander(input.id, input.name); 
            if(expander != null)
            {
              String[] fileArray = res.getStringArray(filesID);
              String[] titleArray = res.getStringArray(titlesID);
              String[] descriptionArray = res.getStringArray(descriptionsID);
              String[] trackTypeArray = res.getStringArray(trackTypesID);
              
              expander.description = input.description;
              expander.author = input.author;
              expander.link = input.link;
              expander.imageUrl = input.imageUrl;
              
              expanded = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray)
              .build();
            }
          }
        }
        
        // expander võis vahepeal katkestatud saada:
        if(expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String)null, playlistID);
        }
        else if(expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          
          AudioService.onPlaylistExpanded(input);
          // Broadcasting the expanded playlist also makes it currentPlaylist, so the optional save
          // that follows writes the expanded version.
          broadcastPlaylistExpanded(expanded);
          if(save) savePlaylist(expanded, filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, playlistID);
        }
      }
      else if((getActionPrefix() + "action.SAVE").equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        
        String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME");
        // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
        Playlist playlist = getCurrentPlaylist();
        
        savePlaylist(playlist, filename);
      }
      else if((getActionPrefix() + "action.CANCEL").equals(action))
      {
        // katkestamine toimub onStartCommand'is
      }
    }
  }
  
  /**
   * Saves this playlist.
   * 
   * @param playlist
   * @param filename
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if(playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    // The saving loader replaces the field so that a CANCEL can flag it, while onDestroy leaves it
    // alone because the status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if(loader == null) return;
    
    try
    {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
    }
    catch(IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  private void broadcastPlaylistLoaded(String filename, Playlist playlist)
  {
    if(playlist == null) return;
    
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    
    // Only a load that reaches this broadcast changes the playlist that expand and save work on.
    currentPlaylist = playlist;
    
    intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistExpanded(Playlist expanded)
  {
    if(expanded == null) return;
    
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    
    currentPlaylist = expanded;
    
    intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
    
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Every error carries the current status name, but the filename and playlist ID are added only
   * when non-null, so receivers must treat both as optional.
   */
  private void broadcastError(String filename, String playlistID)
  {
    Intent resultIntent = new Intent();
    resultIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name());
    if(filename != null) resultIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
    if(playlistID != null) resultIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    
    broadcastManager.sendBroadcast(resultIntent);
  }
  
  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes effect
   * while onHandleIntent is still busy with an earlier request.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // cancel tuleb siin kohe kätte, mitte alles onHandleIntent'i järjekorras
    if(intent != null)
    {
      String action = intent.getAction();
      if((getActionPrefix() + "action.CANCEL").equals(action))
      {
        cancelled = true;
        if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null) expander.cancel();
        
        // stopSelf leads to onDestroy and its cancellation; super still queues this CANCEL intent,
        // and onHandleIntent does nothing with it.
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
}
