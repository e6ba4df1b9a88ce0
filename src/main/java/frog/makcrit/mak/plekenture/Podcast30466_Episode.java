/*
 * Shows one episode of a podcast playlist and controls its playback and caching through two bound
 * services: an audio service that plays tracks and a cache service that downloads files and keeps
 * a status and progress for each URI. onStart chooses the playlist and track, binds both services
 * and registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so the two calls must stay paired. The fields playlist, trackIndex,
 * audioService and audioCacheService are shared by the menus, receivers, seek bar listener and
 * play/pause handlers, and each of these checks whether a service is still unbound. showTrack
 * fills the episode views and then mirrors the service state. The receivers keep the status text,
 * buttons, seek bar and menu items in step as broadcasts arrive.
 */
package frog.makcrit.mak.plekenture;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast30466_Episode extends AndromoActivity
{
	/**
	 * Set in onCreate and used by onStart and onStop to register and unregister the receivers, so
	 * onStart depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * -1 means the id has not been looked up yet; onCreate fills it in once through
     * AppNames.getId.
     */
    int analyticsId = -1;
    
    @Override
	protected void onResume()
    {
   	 super.onResume();
    }
    
	@Override
	public void onSaveInstanceState(Bundle something)
	{
	 super.onSaveInstanceState(something);
	 // Only the shown track index is saved. onCreate reads it back under the same "Track" key, and
	 // onStart then shows it once the playlist has been taken from the playlist manager.
	 something.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle something) 
	{
	 super.onRestoreInstanceState(something);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
    
	@Override
	public String[] getParentClassNamesArray()
	{
		// The base class gets the names of this screen's parent activities from a string array
		// resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Ids of the entries that addMenuItem puts in the context menu. They only need to differ from
	 * each other, because onContextItemSelected switches on them and passes any other id to the
	 * superclass.
	 */
	private static final int MENU_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_DEFAULT_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	
	/**
	 * -1 means no track is shown. Only showTrack changes this, and only to an index where the
	 * playlist has an item; getCurrentFile, the menus and every receiver compare against it.
	 */
	private int trackIndex = -1; // index of track
	private boolean shareEnabled = true;

	/**
	 * Starts as STREAM but is replaced in every onStart by the preference from PodcastPreferences.
	 * Both the play button and the context menu's default play item use it.
	 */
	private PlayerType playMode = PlayerType.STREAM; // default mode is to stream
	
    /**
     * Static, so it is shared by all instances. When it is false, onPrepareOptionsMenu hides the
     * download, cancel and delete items and the context menu leaves out its download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * One static checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // save some frequently-used references to views
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    private SeekBar seekBar;

	/**
	 * Created with the looper of the thread that builds the activity. It runs the delayed status
	 * reset that follows a DELETED broadcast from the cache service.
	 */
	private final Handler handler = new Handler();
	
    /**
     * Captured in onCreateOptionsMenu and null until the options menu exists, which is why
     * updateGotoItem, updateMenuItems and onPrepareOptionsMenu check each one for null.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * The buttons and the surrounding buttons layout share these two listeners, and
     * updatePlayButtons switches which one the layout uses.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    
    /**
     * Background colour from onToolbarSwatchReady, applied to the controls bar and the episode
     * header.
     */
    private int toolbarColor;
    // semi-transparent white until the toolbar theme provides a tint
    private int toolbarTint = 0xDFFFFFFF;
   
    /**
     * Pausing does nothing unless the service is playing the track shown on this screen, because
     * pausePlayback checks that first.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
		@Override
		public void onClick(View v)
		{
			pausePlayback();
	    }
    }
    
    /**
     * Plays with the mode chosen in the preferences, which onStart reads into playMode.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
		@Override
        public void onClick(View v)
        {
    	  playEpisode(playMode);
    	  getActivityTitleForAnalytics();
        }
    }

	/**
	 * Builds the screen: sets the toolbar title, inflates the playback controls into their stub,
	 * connects the play and pause buttons to click listeners and long-press menus, looks up the
	 * analytics id and restores the saved track index. It then loads the ad, sends the volume keys
	 * to the music stream and tints the controls from the theme. The services are bound later, in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast30466_activity_title);
	
		// make sure "include" is available
		ViewStub includeStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (includeStub != null) {
		    // Specify the layout to inflate
		    includeStub.setLayoutResource(R.layout.episode_controls);
		    // With NO_ID the inflated controls keep the id given in their own layout instead of
		    // taking a new one from the stub.
		    includeStub.setInflatedId(View.NO_ID);

		    // Now inflate.
		    View inflated = includeStub.inflate();
		    // If nothing is inflated, the stub is hidden so that it takes up no space.
		    if (inflated == null) 
		    {
		       includeStub.setVisibility(View.GONE);
		    }
		}
	
		// The lookups run after the stub has been inflated, so buttons that come from the
		// episode_controls layout can be found.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
	    if (playButton != null)
	    {
	    	playButton.setOnClickListener(playListener);
	    	// Registering the view sends a long press to onCreateContextMenu, which builds the
	    	// menu for the current state.
	    	registerForContextMenu(playButton);
	    }
	    if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
	    if (pauseButton != null)
	    {
	    	pauseButton.setOnClickListener(pauseListener);
	    	registerForContextMenu(pauseButton);
	    }
	    
	    if (buttonsLayout == null)
	    	buttonsLayout = findViewById(R.id.buttons);
	    if (buttonsLayout != null)
	    	registerForContextMenu(buttonsLayout);
	    
	 // The -1 check keeps this lookup to one call per instance.
	 if (analyticsId == -1)
	 	{
	 		analyticsId = AppNames.getId(this, "frog.makcrit.mak.plekenture.Podcast30466");
	 	}
		    
		if (savedInstanceState != null)
		{
			// we are restoring state from the saved instance state
			final String KEY_TRACK = "Track";
			// The index comes back as onSaveInstanceState stored it. The playlist is usually still
			// unknown here, so onStart is where the track is actually shown.
			trackIndex = savedInstanceState.getInt(KEY_TRACK);
			// if we have the playlist we can show the selected track
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}	
		// With no saved track, the TRACK_INDEX extra of the launching intent chooses the track,
		// and -1 is used when the extra is missing. showTrack ignores any index for which the
		// playlist returns no item.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int idx = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast30466_PlaylistManager.getCurrentPlaylist();
				showTrack(idx);
			}
	    }

	    // The ad goes into the content ad layout; onDelayedAdLoad repeats the same call later.
	    LinearLayout adMobLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdHelper.loadAd(this, adMobLayout);

		// make volume controls control the stream we're playing
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 tells applyTint to take the tint from the toolbar theme instead of using a given
		// colour.
		applyTint(-1);
	}

	/**
	 * Picks a tint and applies it to the play and pause icons and to five text views, skipping any
	 * view the layout does not have. With -1, the primary colour of the themed context for
	 * toolbar_theme is used if that attribute resolves to a non-zero resource; otherwise the
	 * previous tint stays, which starts as 0xDFFFFFFF. Any other value is used as given. Opaque
	 * white as an int is also -1, so passing it selects the theme tint.
	 */
	private void applyTint(int color)
	{
		if (color == -1)
		{
			 int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			 if (resId != 0)
			 {
				 toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resId));
			 }	 
		}
		else
			toolbarTint = color;
		
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null)
		{
			// SRC_IN keeps the icon's shape from its alpha and replaces all of its colours with
			// the tint.
			img.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null)
		{
			img.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView txt = (TextView) findViewById(R.id.time_current);
		if (txt != null)
		{
			txt.setTextColor(toolbarTint);
		}
		txt = (TextView) findViewById(R.id.status_text);
		if (txt != null)
		{
			txt.setTextColor(toolbarTint);
		}
		txt = (TextView) findViewById(R.id.time_total);
		if (txt != null)
		{
			txt.setTextColor(toolbarTint);
		}
		txt = (TextView) findViewById(R.id.track_text);
		if (txt != null)
		{
			txt.setTextColor(toolbarTint);
		}
		txt = (TextView) findViewById(R.id.date_text);
		if (txt != null)
		{
			txt.setTextColor(toolbarTint);
		}			
	}
	
	/**
	 * Helper method to start the service and bind to it.
	 *
	 * @param intent the intent to start the service.
	 */
	private void startAndBindService(Intent intent) {
		// The intent is always delivered with startService, so the service receives the play
		// command whether or not it is bound. It is bound only when no connection exists yet. When
		// a connection already exists, onServiceConnected will not run again, so the seek bar is
		// refreshed here instead.
		startService(intent);
	    if (!serviceConnected) {
	        // Set before bindService so that onStart, which checks this flag, does not request a
	        // second binding while this one is pending.
	        serviceBinding = true;
	        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    }
	    else
	    {
	    	refreshSeekBar();
	    }
	}
	
	/**
	 * Adds an item to group 0 at order 0, or does nothing if an item with that id is already in
	 * the menu, so calling it twice for one id adds a single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title)
	{
		// if the menu item already exists we return without doing anything
		MenuItem menuItem = menu.findItem(id);
		if (menuItem != null)
			return;
		// add an item to the context menu with the specified id and title
		menu.add(0, id, 0, title);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		// Apart from this header, no items are added here until the cache service is bound and a
		// playlist is known.
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// first check if we need to add the download option(s)
		if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// True only when the shown item can be downloaded and the cache does not yet hold its
			// URI, so this branch handles an episode that still needs downloading. The name says
			// the opposite; the code is what counts.
			boolean isCached = (item != null && item.isDownloadable() && !audioCacheService.isCached(uri));
			if (isCached)
			{
				// Download entries appear only when downloads are enabled and canDownload finds
				// the file is not queued, downloading, downloaded or playing.
				if (downloadEnabled && canDownload(uri))
				{
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				// The cancel entry appears while the file is queued or downloading, and it can
				// appear alongside the download entries.
				if (isQueuedOrDownloading(uri))
				{
					// add the cancel download menu item
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				
				// offer streaming only if the file is not already streaming, downloading, downloaded, playing or paused
				String currentFile = getCurrentFile();
				boolean showStream = false;
				if (audioCacheService != null)
				{
					CacheItem.CacheState cacheState = audioCacheService.getStatus(currentFile);
					if (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED)
						showStream = true;
				}
				if (showStream)
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);		
				// isCurrentTrackActive is false when the service is unbound, so the && stops
				// before audioService.isPlaying() is called.
				if (isCurrentTrackActive() && audioService.isPlaying())
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);	
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);					
			}
			else
			{
				// When the service is unbound, isCurrentTrackActive returns false and the
				// condition below is true, so the play item is always added and audioService is
				// never dereferenced.
				if (audioService == null)
				{
					if (!(isCurrentTrackActive() && audioService.isPlaying()))
						addMenuItem(menu, MENU_DEFAULT_PLAY, R.string.audio_context_menu_play);
				}
				else
				{
					// add these menu items only if the track is not already playing
					if (!(isCurrentTrackActive() && audioService.isPlaying()))
						addMenuItem(menu, MENU_DEFAULT_PLAY, R.string.audio_context_menu_play);	
					if (isCurrentTrackActive() && audioService.isPlaying())
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);	
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);					
				}
			}
		
			// Rewind is offered only when the seek bar is past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);

			// Delete is offered for any cached file, in both branches above.
			if (audioCacheService.isCached(getCurrentFile()))
					addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Cases that break go on to the analytics call at the end. Cases that return true skip it, and
	 * ids not listed here go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem trackItem;
		
		switch (item.getItemId())
		{
		case MENU_DEFAULT_PLAY:
			playEpisode(playMode);
			break;

		case MENU_PAUSE:
			if (isCurrentTrackActive())
			{
				pausePlayback();
			}
			return true;
		case MENU_STOP:
			if (isPlaylistActive())
			{
				// Stop goes to AudioService as a command intent and is sent only when the service
				// is playing this screen's playlist, whichever track that is.
				Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		// Download and then play. A new notification id and a pending intent that reopens this
		// track are passed to the cache service. If the service is not bound, the DOWNLOAD intent
		// is sent with AUTOPLAY set to true instead. The case ends with break so the analytics
		// call runs; when there is no playlist or item it returns true without downloading.
		case MENU_PLAY:
	    	if (playlist != null)
			{
				trackItem = playlist.getItem(trackIndex);
				if (trackItem != null)
				{
					int notificationId = IdGenerator.next();
					// get the appropriate PendingIntent and pass it to the AudioCacheService which will add it to the Notification it creates
					PendingIntent pendingIntent = Podcast30466.buildPlayIntent(this, playlist, trackIndex, trackItem.title, notificationId);
					if (audioCacheService != null)
						audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
					else
					{
						Intent intent2 = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent2.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFile());
						intent2.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
						intent2.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent2);
					}
					break;
				}
			}
			return true;
			
		case MENU_DOWNLOAD:
			// The call goes straight to the cache service when it is bound; otherwise the same
			// request is sent as a DOWNLOAD intent with AUTOPLAY false, which also starts the
			// service.
			if (audioCacheService != null)
			{
				audioCacheService.downloadAudio(getCurrentFile(), false);
			}
			else
			{
				Intent intent2 = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent2.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFile());
				intent2.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
				startService(intent2);
			}
			return true;
		case MENU_CANCEL_DOWNLOAD:
			// Cancelling needs the bound service; there is no intent to fall back on, so nothing
			// happens while the service is unbound.
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case MENU_STREAM:
			playEpisode(PlayerType.STREAM);
			break;			
		case MENU_DELETE:
			if (audioCacheService != null)
			{
				audioCacheService.deleteCached(getCurrentFile());
			}
			else
			{
				// A DELETE intent with the file URI is sent when the cache service is not bound.
				Intent intent2 = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent2.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFile());
				startService(intent2);
			}
			return true;		
		case MENU_REWIND:			
		{
			// Rewinds the service to position 0 and records 0 as the progress of the playlist's
			// current item. The shown seek bar and time are reset only when the shown track is the
			// one playing. The rewind option in onOptionsItemSelected uses the same steps, so the
			// two should be changed together.
			if (isPlaylistActive())
			{	
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem ci = playlist.getCurrentItem();
					if (ci != null)
					{
						audioCacheService.setProgress(ci.uri, 0);
					}
				}
				SeekBar seek = getSeekBar();
				if (seek != null && isCurrentTrackActive())
				{
					seek.setProgress(0);
					setCurrentTime("0:00");
				}
			}
		}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Whether the parent can be reached is left to the shared static checker, asked about the
		// "material" parent.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Inflates the options menu and keeps the goto, download, cancel and delete items so that
	 * onPrepareOptionsMenu and updateMenuItems can change their visibility later. shareEnabled is
	 * only set when the field is initialised, so the share item is always pinned to the action bar
	 * with its icon. The last call passes the inflater, the menu and true to an overload in the
	 * base class.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		  if (shareEnabled)
		   {
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null)
		    {
		     shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		     if (shareItem != null)
		     {
		      shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		      shareItem.setIcon(R.drawable.ic_share_black_24dp);
		     }
		    }
		   }
		   else
		   {
		    menu.removeItem(R.id.share);
		   }
		
		return super.onCreateOptionsMenu(inflater, menu, true); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    String uri = null;
		 AudioItem trackItem;

	    // Handle item selection
	    switch (item.getItemId())
	    {
	    // Jumps to the track the playlist marks as current. A toast explains why when the current
	    // index is -1 or there is no playlist.
	    case R.id.goto_current_track:
	    	{
	    		int messageId;
	    		if (playlist != null)
	    		{
		    		int idx = playlist.getCurrentIndex();
		    		if (idx != -1)
					{
		    			showTrack(idx);
		    			return true;
					}
	    			messageId = R.string.no_current_track;
	    		}
	    		else
	    			messageId = R.string.error_no_playlist;
	    			
	    		// if we get here, we were not able to get a valid index
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
	    	}
	        return true;
	    case R.id.download:
			// Both branches return true: a bound cache service is called directly, and otherwise a
			// DOWNLOAD intent with AUTOPLAY false starts the service.
			if (audioCacheService != null)
			{
			 	audioCacheService.downloadAudio(getCurrentFile(), false);		
			    return true;
			}

			else
			{
				Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFile());
				intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentFile());	
			}
			return true;
		case R.id.delete:
			// Same pattern as download: call the bound service directly, or send a DELETE intent
			// when it is unbound.
			if (audioCacheService != null)
			{
					audioCacheService.deleteCached(getCurrentFile());
					return true;
			}

			else
			{
				Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			}
			return true;
		case R.id.rewind:
			{
					// Same steps as the context menu's rewind: seek the service to 0, record 0
					// progress for the current item, and reset the shown seek bar only when the
					// shown track is the one playing.
					if (isPlaylistActive())
					{	
						audioService.seekTo(0);
						if (audioCacheService != null && playlist != null)
						{
							AudioItem ci = playlist.getCurrentItem();
							if (ci != null)
							{
								audioCacheService.setProgress(ci.uri, 0);
							}
						}
						SeekBar seek = getSeekBar();
						if (seek != null && isCurrentTrackActive())
						{
							seek.setProgress(0);
							setCurrentTime("0:00");
						}
					}
			}
			return true;
		case R.id.stop:
			// As in the context menu, stop is sent only when the service is playing this screen's
			// playlist.
			if (isPlaylistActive())
	    		{
	    			Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    			startService(intent);
	    		}
			return true;
		// Builds the text to share as the title, then any author, source and date in parentheses,
		// then a space and the item's URI. That text is formatted into the listening_to string.
		// For example, title "Ep 5" with author "Ann", no source and a date that cannot be parsed
		// gives "Ep 5 (Ann) " followed by the URI. Without a playlist the activity title is
		// shared.
		case R.id.share: 
		    String content = "";
		    
		    String title = getTitle().toString();
		     
		    if (playlist != null)
		    {
		    	trackItem = playlist.getItem(trackIndex);
		    	
		    	if (trackItem != null)
		    	{
			    	content = trackItem.title;
		    		 uri = trackItem.uri;
			    	
			    	 String author = trackItem.artist;
			    	 String source = trackItem.album;
			    	 String pubDate = trackItem.year;
			    	 boolean hasAuthor = (author != null && author.length() > 0);
			    	 boolean hasSource = (source != null && source.length() > 0);
			    	 boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
			    	 
			    	 // Inside the parentheses the parts are separated by ", " and kept in the
			    	 // order author, source, date. The date is a date-only format with every field
			    	 // abbreviated.
			    	 if (hasAuthor || hasSource || hasPubDate)
			    	 {
			    	 	content += " (";
			    	 	if (hasAuthor)
			    	 	{
			    	 		content += author;
			    	 		if (hasSource)
			    	 			content += (", " + source);
			    	 		if (hasPubDate)
			    	 		{
			    	 			// When DateParser cannot read the date it returns null and the
			    	 			// date is left out, with no separator added.
			    	 			Date time = DateParser.parse(pubDate);
			    	 			if (time != null)
								{
			    	 				 content += ", " + DateUtils.formatDateTime(this, time.getTime(),
								            DateUtils.FORMAT_SHOW_DATE
								            | DateUtils.FORMAT_ABBREV_ALL);
								}
			    	 		}
			    	 	}
			    	 	else if (hasSource)
			    	 	{
			    	 		content += source;
			    	 		if (hasPubDate)
			    	 		{
			    	 			Date time = DateParser.parse(pubDate);
			    	 			if (time != null)
								{
			    	 				 content += ", " + DateUtils.formatDateTime(this, time.getTime(),
								            DateUtils.FORMAT_SHOW_DATE
								            | DateUtils.FORMAT_ABBREV_ALL);
								}
			    	 			
			    	 		}
			    	 	}
			    	 	else if (hasPubDate)
			    	 	{
			    	 		Date theTime = DateParser.parse(pubDate);
			    	 		if (theTime != null)
							{
			    	 			content += DateUtils.formatDateTime(this, theTime.getTime(),
					                      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
			    	 	}
			    	 	content += ")";
			    	 }
			    	
			    	 content += " ";
			    	 content += uri;
		    	}
		        title = content;
		    }
		    Intent share = new Intent(Intent.ACTION_SEND);
		    share.setType("text/plain");        
		    share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
		    startActivity(share);
	    
	      return true;
	    }
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The goto item is shown only when the service holds this playlist, the playlist has a current
	 * index, and that index is not the shown track. Download items are hidden when downloads are
	 * off or the cache service or playlist is missing. Otherwise they follow the same "still needs
	 * downloading" test as the context menu, and here cancel counts QUEUED as well as DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			// the go to current item menu is enabled only if the current item is different from
			// the selected track
			if (playlist != null && audioService != null)
			{
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isPlaylistActive && currentIndex != -1
						&& currentIndex != trackIndex);
			}
			else
				gotoCurrentItem.setVisible(false);
		}
		
		// only enable download menu items if downloading is enabled and the audiocache service is available
		if (!downloadEnabled)
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		else if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isCached = (item != null && item.isDownloadable() && !audioCacheService.isCached(uri));
			if (downloadItem != null)
			{
				downloadItem.setVisible(isCached && canDownload(uri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isCached && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null)
			{
				// Delete follows only the cached flag, whether or not the item can be downloaded.
				deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
			}
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	 /**
	  * A colour of -1 means no colour was provided, so the backgrounds are left alone. The tint is
	  * always applied, and a tint of -1 falls back to the theme inside applyTint.
	  */
	 @Override
	 protected void onToolbarSwatchReady(int colorr, int tint)
	 {
	  if (colorr != -1)
	  {
		 toolbarColor = colorr;
	   LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
	        if (layout != null)
	        {
	        	layout.setBackgroundColor(toolbarColor);	         
	        }
	   layout = (LinearLayout) this.findViewById(R.id.episode_header);
	        if (layout != null)
	        {  
	        	layout.setBackgroundColor(toolbarColor);
	        }
	  }
	    
	    applyTint(tint);
	 }
	 
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// if the playlist has not been set, use the global playlist
		if (playlist == null)
			playlist = Podcast30466_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			// if the track index is valid, show the track
			if (trackIndex != -1)
				showTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1)
						showTrack(track);
				}
			}
		}
	    // Read again on every start, so changes made on the preferences screen apply when the user
	    // comes back.
	    playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound but not started here, so BIND_AUTO_CREATE creates it if
		// needed and the service lives only as long as something holds or starts it. The
		// PLAYER_TYPE extra carries the same value, 2, that this class gives the service
		// elsewhere.
		if (!serviceConnected && !serviceBinding)
		{
		    serviceBinding = true;
		    // Establish a connection with the service.
			Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested)
		{
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds. The bind flags are added together as one value.
			cacheBindRequested = true;
			Intent intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);			
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// When the cache binding is still held, the cache files are selected and loaded again
			// here, since onServiceConnected will not run a second time.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast30466_cache.dat");
		}

		// create a broadcast receiver to receive events from AudioService
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
			filter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS");
			filter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED");
			filter.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED");
			filter.addAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);			
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		// If the audio service is not connected yet this does nothing, and onServiceConnected
		// calls it again once the binding completes.
		refreshSeekBar();
	}

	// restoring progress in seekbar etc
	private void refreshSeekBar()
	{
		// Looked up again on every call because onStop clears the field.
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			// The seek bar follows the service only when the service holds this playlist and is on
			// the shown track.
			boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			// the seek bar follows the service only if the shown track is the one the service is on
			boolean trackEnabled = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
			// if the service is in prepared state, we have the position and duration information
			if (audioService.isPrepared() && trackEnabled)
			{
				// The service's duration sets the seek bar range, so the progress values written
				// below use the service's own position units.
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				int position = audioService.getPosition();
				String time;
				if (position > 0)
				{
					seekBar.setProgress(position);
					time = TimeFormatter.formatTime(position);
				}
				else
				{
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTime(time);
				duration = audioService.getDuration();
				time = (duration > 0) ? TimeFormatter.formatTime(duration) : "0:00";
				setTotalTime(time);
				
				// While playing, progressUpdater is started one second from now and then schedules
				// itself again.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// Otherwise the position saved in the cache for the shown track is used, so a
				// partly played episode shows where it stopped.
				int position;
				AudioItem trackItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && trackItem != null)
				{
					// get the last position from the cache
					position = audioCacheService.getProgress(trackItem.uri);
					if (position > 0)
					{
						seekBar.setProgress(position);
						String time = TimeFormatter.formatTime(position);
						setCurrentTime(time);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			// listen for user motions (by finger/wheel)
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						// check that the current track is the same as the track being shown
						boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean trackEnabled = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
						if (trackEnabled)
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						// update the seek position in the cache
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFile(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			
			// playEnabled is false only when the service is playing the shown track, so the pause
			// button appears only in that case. For example, if the service is playing another
			// track, trackEnabled is false and the play button is shown.
			boolean playEnabled = !audioService.isPlaying() || !trackEnabled;
			updatePlayButtons(!playEnabled);
		}
	}
	
	private boolean isPlaylistActive()
	{
		// True when the bound service holds this playlist, whichever track it is on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isCurrentTrackActive()
	{
		// Adds the check that the service's track index equals the shown track.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		  LinearLayout adMobLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		  AdHelper.loadAd(this, adMobLayout);
	}
	
	/**
	 * Stores the new intent so that a later onStart reading TRACK_INDEX sees it. The global
	 * playlist replaces the current one only when it exists, and the track changes only when the
	 * extra is present.
	 */
	@Override 
	 protected void onNewIntent(Intent intent) 
	 {
	  if (intent != null)
	  {
	   setIntent(intent);
	   // see if we have a playlist
	   Playlist tempPlaylist = Podcast30466_PlaylistManager.getCurrentPlaylist();
	   if (tempPlaylist != null)
		{
		    playlist = tempPlaylist;
		}
	   int idx = intent.getIntExtra("TRACK_INDEX", -1);
	   if (idx != -1)
	   {
	    showTrack(idx);
	   }
	  }
	 }
	    
	@Override
	protected void onStop()
	{
		super.onStop();

		// The cache is saved first, while audioCacheService still points to the bound service.
		AudioCacheService.requestSave(this, audioCacheService);
		// Unbind from the service. This signals to the service that this activity is no longer interested in the service.
		if (serviceConnected || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		statusText = null;
		// Setting this to null also ends the progressUpdater chain, which checks the field before
		// each tick.
		seekBar = null;
     }
	
	/**
	 * Looks the seek bar up lazily and keeps it until onStop clears it.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Runs on the UI thread through postDelayed on the seek bar. It writes the service position
	 * only while the shown track is the one playing. It schedules itself again every 1000 ms only
	 * while the service is playing, so pausing, stopping, unbinding or losing the seek bar ends
	 * the chain.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			SeekBar seek = seekBar;
			if (audioService != null && seek != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				// check that the current track is the same as the track being shown
				boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean trackEnabled = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
				if (trackEnabled)
				{
					int position = audioService.getPosition();
					if (position > 0)
					{
						seek.setProgress(position);
				   		String time = TimeFormatter.formatTime(position);
				  		setCurrentTime(time);
					}
					else
					{
				  		seek.setProgress(0);
						setCurrentTime("0:00");
					}
				}
		        // keep updating once a second while playing
		        if (audioService.isPlaying())
		        	seek.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Each tick of the controller flips the current-time text between visible and invisible.
	 * blinkVisible starts false, so the first tick hides the text and the second shows it.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// invoked after every blink interval
        	if (currentTimeText != null)
        	{
        		currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        		blinkVisible = !blinkVisible;
        	}
		}
	});
	
	/**
	 * Starts the blink controller, so the current time flashes. showTrack and the state receiver
	 * call this when the service is paused.
	 */
	private void stopBlinking()
	{
		if (blinkController != null)
		{
			blinkController.start();
		}
	}
	
	/**
	 * Stops the blink controller. The playing, stopped and preparing states use this one.
	 */
	private void startBlinking()
	{
		if (blinkController != null && currentTimeText != null)
		{
			blinkController.stop();
			// Forced visible so a stopped blink never leaves the text hidden.
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean blinkVisible;
	
	// returns the uri of the track currently shown
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}	
	
	/**
	 * Returns the cache status of the file, or ifnone when the cache reports NONE or is unbound.
	 * For example, with the cache unbound and ifnone PLAYING the result is PLAYING; with a bound
	 * cache reporting DOWNLOADED the result is DOWNLOADED.
	 */
	private CacheItem.CacheState cacheStatusOr(String file, CacheItem.CacheState ifnone)
	{
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
			cacheState = audioCacheService.getStatus(file);
		if (cacheState == CacheItem.CacheState.NONE &&
			ifnone != CacheItem.CacheState.NONE)
			cacheState = ifnone;
		return cacheState;
	}
	
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service, and get() may return null, in which
			// case the connection is ignored and serviceConnected stays false.
			ServiceBinder binder = (ServiceBinder) service;
			// cast to the specified type and return the AudioService object
			audioService = ((AudioService) binder.serviceRef.get());

			if (audioService == null)
				return;
			
			serviceConnected = true;
			
			// configure seek bar and related fields
			refreshSeekBar();
			
			// With a playlist of our own: if the service already holds the same playlist, its
			// instance is adopted. If the service holds a different one, ours replaces it only
			// when nothing is preparing, playing or paused. An empty or missing service playlist
			// is always replaced.
			if (playlist != null)
			{
				// get the current playlist of the audio service
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// check if this playlist is the same as the playlist passed into this activity instance
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// use the playlist from the audio service
						playlist = servicePlaylist;
					}						
					else
					{
						// hand our playlist to the service only if it is not preparing, playing or paused
						if (servicePlaylist.playerState != AudioService.PlaybackState.Preparing &&
								servicePlaylist.playerState != AudioService.PlaybackState.Playing &&
								servicePlaylist.playerState != AudioService.PlaybackState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// The options menu is rebuilt so that onPrepareOptionsMenu can work out the goto
				// item now that the service is known.
				supportInvalidateOptionsMenu();

				// If the service is paused on the shown track, the time starts flashing, as it
				// does when a paused state arrives.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem currentTrack = playlist.getCurrentItem();
					AudioItem serviceTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isSameAs(serviceTrack))
					{
						stopBlinking();
					}
				}
			}
			else
			{
				// see if there is an active playlist for this class, and if so, restore it
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					// Without a playlist of our own, the service's playlist is taken over only
					// when its player type is 2 and it was created for this class, matched by its
					// full owner class name or by a fragment of that name.
					if (audioService.getPlayerType() == 2)
					{
						String className = Podcast30466_Episode.this.getClass().getName();
						if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.classNameFragment))
						{
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}						
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Clearing the reference makes every later check treat the service as unbound until it
			// connects again.
			serviceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The cache service must be asked to use the shared cache file and to load this
			// podcast's file before any status or progress is read.
			audioCacheService = ((AudioCacheService) binder.serviceRef.get());
			cacheBound = true;
			if (audioCacheService != null)
			{
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast30466_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						// the service position wins when it is on this track, otherwise use the cached one
						if (!isCurrentTrackActive())
							restoreCachedProgress(item.uri);
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Null until onServiceConnected runs, and again after onStop or a disconnect.
	 */
	private AudioService audioService;			// reference to the service instance
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * serviceBinding is true from the bind request until onStop; serviceConnected becomes true
	 * once a service instance is received. The two cache flags work the same way.
	 */
	private boolean serviceConnected;
	private boolean serviceBinding;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	
	/**
	 * May be replaced by the service's own instance when both hold the same playlist.
	 */
	private Playlist playlist;
	
	/**
	 * These view references are looked up lazily on first use.
	 */
	private ProgressBar downloadProgress;
	private TextView totalTimeText;
	private TextView currentTimeText;

	/**
	 * Shows the track with the given index of the playlist.
	 * @param trackIndex
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null)
			{
				this.trackIndex = trackIndex;
				String titleText = track.title;		
				String descriptionText = track.description;
				String dateText = "";
		
				if (track.year != null && track.year.length() > 0)
		    	{
		    		Date time = DateParser.parse(track.year);
		    		Date currentTime = new Date();
		    		
		    		if (time != null)
		    		{
		    			// The publication date is shown relative to now at one-minute resolution
		    			// with abbreviated units. A date that cannot be parsed is shown as the raw
		    			// string.
		    			CharSequence timeSpan = DateUtils.getRelativeTimeSpanString(
		    					time.getTime(), 
		    					currentTime.getTime(),
		    					60 * 1000, // resolution in milliseconds
		    					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH); 
		    			dateText = timeSpan.toString();
		    		}
		    		else
		    		    dateText = track.year;
		    	}
				
				TextView titleTextView = (TextView) this.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					titleTextView.setText(titleText);
				}
				TextView trackTextView = (TextView) this.findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null)
				{
					// The position is 1-based: index 2 in a 10-item playlist passes 3 and 10 to
					// the x_of_y string.
					String countText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackTextView != null)
					{
						trackTextView.setText(countText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackTextView != null)
					{
					    trackTextView.setVisibility(View.GONE);
					}
				}
				TextView dateTextView = (TextView) this.findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null)
					{
					    dateTextView.setVisibility(View.GONE);
					}
				}
				TextView descriptionTextView = (TextView) this.findViewById(R.id.description_text);
				if (descriptionTextView != null)
				{
					descriptionTextView.setText(descriptionText == null ? getString(R.string.no_description) : descriptionText);
				}
				
			   // see if we have any artist information
				TextView artistText = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);

				String artistNames = "";
				if (artistNames.length() > 0)
				{
					if (artistText != null)
						artistText.setVisibility(View.VISIBLE);
					if (artistLine != null) 
					    artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText("");
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistText != null) 
					    artistText.setVisibility(View.GONE);
					if (artistLine != null)
					    artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
					    artistTextView.setVisibility(View.GONE);
				}

				updateCacheStatus(track.uri);
								
				// hide the progress circle unless this file is downloading (progress is posted elsewhere then)
				String file = track.uri;
				// The progress circle is hidden unless this file is downloading, in which case the
				// download progress broadcasts update it.
				CacheItem.CacheState cacheState = (audioCacheService != null) ? audioCacheService.getStatus(file) : 
																					CacheItem.CacheState.NONE;
				if (cacheState != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}

		    	// restore the current play position from the selected track if it exists
		    	restoreCachedProgress(track.uri);
		    	
				// show the duration
				if (track.duration > 0)
				{
					String duration = TimeFormatter.formatDuration(track.duration);
					setTotalTime(duration);
					// also set the maximum value of the seek bar
					SeekBar seek = getSeekBar();
					if (seek != null)
					{
					    // The seek bar range is the duration times 1000, so a duration of 90 gives
					    // a maximum of 90000.
					    seekBar.setMax(track.duration * 1000);
					}
				}

				updateGotoItem();
				
				updateMenuItems();

				// reflect the state of the audio service in the UI
				if (audioService != null)
				{
					// The buttons follow the service's overall playing flag.
					updatePlayButtons(audioService.isPlaying());

					AudioService.PlaybackState state = audioService.getState();
				
					// The screen mirrors the service state for the shown track: steady time
					// while playing, stopped or preparing, blinking while paused.
					if (state == AudioService.PlaybackState.Playing)
					{
						refreshSeekBar();
						startBlinking();
						file = getCurrentFile();
						// If the cache has no status for the file, it is shown as PLAYING.
						cacheState = cacheStatusOr(file, CacheItem.CacheState.PLAYING);
						setStatusText(cacheState);
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlinking();
						file = getCurrentFile();
						cacheState = cacheStatusOr(file, CacheItem.CacheState.STOPPED);
						setStatusText(cacheState);
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						startBlinking();
						if (playlist != null)
						{
							AudioItem playlistItem = playlist.getItem(this.trackIndex);
							if (playlistItem != null && playlistItem.isDownloadable())
							{
								// The buffering message appears only for a downloadable item that
								// is not cached yet; a cached file has nothing to buffer.
								boolean updateStatus = (audioCacheService == null || !audioCacheService.isCached(playlistItem.uri));
								if (updateStatus)
									showStatus(getString(R.string.buffering));
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppNames.getName(this, analyticsId)).append(")");
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30466_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Shows the goto item when the service holds this playlist and its current index differs from
	 * the shown track. The menu is rebuilt only when the visibility actually changes.
	 */
	private void updateGotoItem()
	{
		// show the menu item only if the playing item differs from the shown one
		if (gotoCurrentItem != null)
		{
			boolean wasVisible = gotoCurrentItem.isVisible();
			boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() &&
										!(this.playlist != null && this.playlist.getCurrentIndex() == trackIndex));
			if (wasVisible != newVisible)
			{
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTime(String currentTime)
	{
		// initialize the current time text view if it has not been set yet
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(currentTime);
		}
	}
	
	/**
	 * Works out the same visibility as onPrepareOptionsMenu, except that cancel is shown only in
	 * the DOWNLOADING state. Only items whose visibility changes are updated, and the action bar
	 * is rebuilt once at the end only if at least one changed. Without a cache service or
	 * playlist, all three items are hidden.
	 */
	private void updateMenuItems()
	{
		boolean menuChanged = false;
		// we want to refresh the action bar options when certain states change
		if (audioCacheService != null && playlist != null)
		{
			String fileName = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// True only for a downloadable item the cache does not hold yet, as in the menus.
			boolean isCached = (item != null && item.isDownloadable() && !audioCacheService.isCached(fileName));
			if (downloadItem != null)
			{
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = isCached && canDownload(fileName);
				if (oldVisible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = isCached && (audioCacheService != null && audioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING);
				if (oldVisible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
			if (deleteItem != null)
			{
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = audioCacheService.isCached(getCurrentFile());
				if (oldVisible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					menuChanged = true;
				}
			}
		}
    	// tell android to refresh the action bar
   	 	if (menuChanged)
   	 	{
   		 	supportInvalidateOptionsMenu();
   	 	}
	}	
	
	/**
	 * Handles playback events from AudioService: state changes, position updates, track changes
	 * and errors. The now-playing text event is received but ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
				int playerType = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("frog.makcrit.mak.plekenture.extra.CURRENT_ITEM");
			
				// A state change is applied only for player type 2, and only when the broadcast's
				// item is the playlist's current item at the shown index. Any other state change
				// puts the screen into its stopped look.
				if (playerType == 2
						&& (playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())))
				{
					// The STATE extra must name a PlaybackState constant; valueOf throws if it
					// does not.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					updatePlayButtons(state == AudioService.PlaybackState.Playing);
				
					if (state == AudioService.PlaybackState.Playing)
					{
						refreshSeekBar();
						startBlinking();
						String file = getCurrentFile();
						CacheItem.CacheState cacheState = cacheStatusOr(file, CacheItem.CacheState.PLAYING);
						setStatusText(cacheState);
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlinking();
						String file = getCurrentFile();
						CacheItem.CacheState cacheState = cacheStatusOr(file, CacheItem.CacheState.STOPPED);
						setStatusText(cacheState);
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						startBlinking();
						if (playlist != null)
						{
							item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable())
							{
								boolean updateStatus = (audioCacheService == null || !audioCacheService.isCached(item.uri));
								if (updateStatus)
									showStatus(getString(R.string.buffering));
							}
						}
					}
					
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
						updateGotoItem();
				}
				else
				{
					// this activity is not in sync with the current playlist, so show a stopped state
					resetSeekBar();
					updatePlayButtons(false);
					startBlinking();
				}
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");
				// Position updates are accepted only for the shown file, and each one is also
				// saved to the cache as progress.
				final boolean sameFile = isCurrentFile(file);
				if (sameFile)
				{
					int position = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);
					SeekBar seek = getSeekBar();
					if (seek != null)
					{
						seek.setProgress(position);
						// progress in mm:ss format
						String time = TimeFormatter.formatTime(position);
						setCurrentTime(time);
					}
					// update the cache progress
					if (audioCacheService != null)
						audioCacheService.setProgress(file, position);
				}
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action))
			{
				int track = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it is playing this playlist and
				// the track differs from the shown one.
				if (track != trackIndex && isPlaylistActive())
				{
					showTrack(track);
				}
			}
			else if ("frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Reacts to cache events for the shown file: loading, downloading, downloaded, deleted,
	 * cancelled, error and status changes. Each updates the status text and, for most events, the
	 * menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED".equals(action))
			{
				String file = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
				// Only the two cache files this screen selects and preloads trigger a menu update.
				if (file != null && (file.equals("audio_cache.dat") ||
										file.equals("Podcast30466_cache.dat")))
				{
					// update the menu items (disable download if the file is downloaded)
					updateMenuItems();
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					updateMenuItems();
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED".equals(action) || "frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// file uri that was downloaded
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFile()))
					{
						// hide the download progress circle
						hideDownloadProgress();

						updateMenuItems();

						// show a status indicating download was complete with no errors
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						
						// store the current progress together with the new state
						if (audioCacheService != null && playlist != null)
						{
							// A finished download saves the service position together with
							// DOWNLOADED only when the shown track is the one playing.
							int progress = -1;
							
							if (isCurrentTrackActive())
								progress = audioService.getPosition();
							
							// -1 means no position is known for this track, so only the status is stored.
							if (progress != -1)
								audioCacheService.setProgressStatus(uri, progress, CacheItem.CacheState.DOWNLOADED);
							else
								audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED".equals(action))
			{
				// file that was deleted
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFile()))
					{
						// show that we deleted the file
						showStatus(context.getString(R.string.status_deleted));
						
						// after a short pause, change the file status to the current value as returned by the cache
						if (handler != null)
						{
							// After 4500 ms the status goes back to what the service reports
							// (playing or paused) or to the cache's status for the file, and the
							// menus are refreshed. The fields are read when the runnable runs, not
							// when it is posted.
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
											setStatusText(CacheItem.CacheState.PLAYING);
										else if (audioService.isPaused())
											setStatusText(CacheItem.CacheState.PAUSED);
										else if (audioCacheService != null)
											setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									updateMenuItems();
								}
							}, 4500);
						}						
						
						// show a toast that we deleted a file
						Toast.makeText(Podcast30466_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// file that was cancelled
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFile()))
					{
						// show a status indicating cancellation
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR".equals(action))
			{
				// file that had an error
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFile()))
					{
						// get the error message if it is available
						String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							String text = context.getString(R.string.error_message, errorMessage);
							// show the specified error message as text
							showStatus(text);
						}
						else
						{
							setStatusText(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// file that changed state
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILE");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFile()))
					{
						String value = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATUS");
						if (value != null)
						{
							// The STATUS extra must name a CacheState constant; valueOf throws if
							// it does not.
							CacheItem.CacheState newState = CacheItem.CacheState.valueOf(value);
							setStatusText(newState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * STOPPED and READY show as blank; every other state shows its label.
	 */
	private void setStatusText(CacheItem.CacheState state)
	{
		showStatus(state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY ? state.getLabel(this) : "");
	}

	private void showStatus(String status)
	{
		if (statusText == null)
		{
			statusText = (TextView) this.findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(status);
		}
	}

	private void updateCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			setStatusText(audioCacheService.getStatus(uri));
		}
	}

	/**
	 * Applies the cached position only when it is positive, so a stored 0 leaves the seek bar
	 * unchanged.
	 */
	private void restoreCachedProgress(String uri)
	{		
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0)
			{
				SeekBar seek = getSeekBar();
				if (seek != null)
				{
					seek.setProgress(progress);
					String time = TimeFormatter.formatTime(progress);
					setCurrentTime(time);
				}
			}
		}
	}

	// the position in the file to start playing from
	private int getSeekPosition()
	{
		int seekTo = 0;
		SeekBar seek = getSeekBar();
		if (seek != null)
			seekTo = seek.getProgress();
		return seekTo;
	}

	// starts playing the current episode, downloading as needed
	private void playEpisode(PlayerType playMode)
	{
		String uri;

		if (playlist != null)
		{
			AudioItem item;
			if (playlist.isValidIndex(trackIndex))
			{
				// The PLAY intents below carry only a track index, so a bound service is given
				// this playlist, the player type and autoplay first.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}

				item = playlist.getItem(trackIndex);
				if (item != null)
				{
					// local or streamed items are played directly
					if (item.isLocal() || item.isAsset())
					{
						Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);

						// get the seek position to play from
						int seekTo = getSeekPosition();
						// Playback starts from the seek bar position, which is also saved as
						// progress so that it persists.
						intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekTo);
						if (audioCacheService != null)
							audioCacheService.setProgress(item.uri, seekTo);
						setStatusText(CacheItem.CacheState.PLAYING);
						startAndBindService(intent);
						return;
					}
					
					// only items that are not completed and can be downloaded go through the cache
					if (!item.isStreamOnly() && item.isDownloadable())
					{
						// Every remaining path needs the cache service, so a toast is shown and
						// nothing more is done while it is unbound.
						if (audioCacheService == null)
						{
							Toast.makeText(Podcast30466_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							return;
						}
						// play the cached version if there is one
						if (audioCacheService.isCached(item.uri))
						{
							Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekTo);
							// store the seek position
							audioCacheService.setProgress(item.uri, seekTo);
							setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
																audioService.isStreaming() ? 
								CacheItem.CacheState.STREAMING :
								CacheItem.CacheState.PLAYING);
							startAndBindService(intent);
							return;
						}
						// An uncached file is streamed only in STREAM mode; any other mode falls
						// through to downloading.
						if (playMode == PlayerType.STREAM)
						{
							// it is not cached and we want to start streaming the file
							Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("frog.makcrit.mak.plekenture.extra.SEEK_TO", seekTo);
							// store the seek position
							audioCacheService.setProgress(item.uri, seekTo);		
							setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isPlayingLocalFile() ?
									CacheItem.CacheState.PLAYING :						
									CacheItem.CacheState.STREAMING);
							startAndBindService(intent);
							return;
						}
						// download using the service
						if (canDownload(item.uri))
						{
							uri = item.uri;
							if (uri != null && uri.length() > 0)
							{
								// When downloads are not allowed, a toast about external storage
								// is shown instead.
								if (NetworkUtils.isDownloadAllowed())
								{
									// store the seek position to play from
									audioCacheService.setProgress(item.uri, getSeekPosition());
									
									// Unlike the menu's plain download, which passes false, this
									// passes true. A false return means the download did not
									// start.
									boolean started = audioCacheService.downloadAudio(uri, true);
									if (!started)
									{
										Toast.makeText(Podcast30466_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									return;
								}
								Toast.makeText(Podcast30466_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Moves the seek bar and shown time back to zero without touching the service or the cache.
	 */
	private void resetSeekBar()
	{
		SeekBar bar = getSeekBar();
		if (bar != null) 
			bar.setProgress(0);
		setCurrentTime("0:00");
	}

	private boolean isCurrentFile(String file)
	{
		// True only for a non-empty file equal to the shown track's URI.
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}
	
	private void pausePlayback()
	{
		// check that the current track is the same as the track being shown
		boolean isPlaylistActive = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		boolean trackEnabled = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
		
		if (audioService != null && playlist != null && trackEnabled)
		{			
			// The cache is marked PAUSED before the PAUSE command is sent to the service.
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			// send a message to the service to pause
			Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	// true if the file is not already queued, downloading, downloaded or playing
	private boolean canDownload(String uri)
	{
		// Returns false while the cache is unbound, and also when the file is queued, downloading,
		// downloaded or playing.
		if (audioCacheService == null)
		{
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
		if (cacheState == CacheItem.CacheState.QUEUED || 
			cacheState == CacheItem.CacheState.DOWNLOADING ||
			cacheState == CacheItem.CacheState.DOWNLOADED ||
			cacheState == CacheItem.CacheState.PLAYING) 
			return false;
		return true;
	}
	
	private boolean isQueuedOrDownloading(String uri)
	{
		// Returns true only for QUEUED or DOWNLOADING, and false while the cache is unbound.
		if (audioCacheService == null)
		{
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
		if (cacheState == CacheItem.CacheState.QUEUED || 
			cacheState == CacheItem.CacheState.DOWNLOADING)
			return true;
		return false;
	}

	/**
	 * A receiver for listening to events from a FileDownloaderService instance.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Progress is shown only for the shown file, as text and in the circle. With an
			// unknown total, 0 or less, only the byte count is shown.
			if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (uri!= null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFile()))
					{
						long progressBytes = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.TOTAL_BYTES", 0);
						if (totalBytes > 0)
						{
							showStatus(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
								
							// show the download progress in the circle above the title
							int progressK = TimeFormatter.scaleBytes(progressBytes);
							int totalK = TimeFormatter.scaleBytes(totalBytes);
							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null)
							{																	
								downloadProgress.setMax(totalK);
								downloadProgress.setProgress(progressK);
								// Both byte counts go through TimeFormatter.scaleBytes, and the
								// circle stays visible only while the scaled progress is below the
								// scaled total.
								downloadProgress.setVisibility(progressK < totalK ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							showStatus(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						
						updateMenuItems();
					}
				}
			}
			else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// file that was cancelled
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFile()))
					{
						// show a status indicating cancellation
						setStatusText(CacheItem.CacheState.CANCELLED);
						// hide the download progress circle
						hideDownloadProgress();
						// update the menu visibility
						updateMenuItems();
					}
				}
			}
			else if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR".equals(action))
			{
				// file that had an error
				String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentFile()))
					{
						// get the error message if it is available
						String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							String text = context.getString(R.string.error_message, errorMessage);
							// show the specified error message as text
							showStatus(text);
						}
						else
						{
							setStatusText(CacheItem.CacheState.ERROR);
						}
						
						// hide the download progress circle
						hideDownloadProgress();
						// update the menu visibility
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible, and a tap on the buttons layout does the action of
	 * the visible button.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null)
			buttonsLayout.setOnClickListener((isPlaying) ? pauseListener : playListener);
		
	    if (playButton != null)
	    {
	    	playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
	    }
	    if (pauseButton != null)
	    {
	    	pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	    }
	}
}
