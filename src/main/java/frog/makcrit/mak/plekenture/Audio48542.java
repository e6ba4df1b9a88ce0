/*
 * Runs a playlist screen that lists tracks, drives a bound AudioService through explicit service
 * intents, and lets a separate playlist manager service load, expand and save the playlist,
 * reporting back through local broadcasts. The player is bound and three local receivers are
 * registered in onStart, then unbound and unregistered in onStop. The playlist field holds the
 * list shown here; playTrack, syncServicePlaylist and the manager receiver push it into the
 * service. Shuffle and repeat choices live in shared preferences and are reapplied to each newly
 * loaded playlist. Two managed dialogs fetch track metadata off the main thread and then show it.
 */
package frog.makcrit.mak.plekenture;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio48542 extends AndromoActivity
      implements
      View.OnClickListener,
      PlaylistAdapter.ItemClickListener,
      PlaylistAdapter.ContextMenuListener {
   private static boolean enabled = true;
   /**
    * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
    * can be reached, passing the "material" key.
    */
   private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
   /**
    * Vertical scroll offset of the track info dialog's scroll view. It is read from the live view
    * in onSaveInstanceState, restored in onCreate, reapplied by onPrepareDialog, and reset to 0
    * whenever new track info is loaded.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo strings hold the text shown by dialog 2. They are filled on the main thread
    * from fetched tags or stream info and survive recreation through the saved bundle. A null or
    * empty value hides that section's heading, divider line and text view.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched for dialog 3. onPrepareDialog reads it, and a result or a
    * cancel clears it. A non-null value saved across recreation marks an interrupted lookup, which
    * makes onCreate load the playlist with a max age of 0.
    */
   AudioItem pendingTrackItem;
   /**
    * Stream URL whose metadata fetch last failed with an exception or a bad page. isNewMetadata
    * compares against it, so that URL is not fetched again and empty info is shown instead.
    * Declared volatile so a write from the fetch callback is visible to later reads.
    */
   volatile String lastMetadataHtml;
   /**
    * True while dialog 2 is meant to be on screen. The dialog's OK button and cancel clear it.
    * onCreate also uses it to choose a zero max age when loading the playlist.
    */
   boolean showingTrackInfo;
   /**
    * -1 means not yet resolved. onCreate fills it from AppNames.getId, and both share paths pass
    * it to AppNames.getName to build fallback text when a track gives no label.
    */
   int listeningIconRes = -1;
   /**
    * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
    * cancel it. Each result path sets it back to null.
    */
   TrackInfoTask pendingTask;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Computed from Playlist.isExpandable over the track type and file arrays. When true, the
    * playlist comes from the manager service, is saved on stop, and is reloaded or re-expanded on
    * restart. It is also saved across recreation.
    */
   private boolean playlistExpandable;
   /**
    * True only on a fresh launch that did not come from a notification. It is consumed once both
    * the service and the playlist exist, starting track 0 if the player is idle, and cleared even
    * when nothing starts.
    */
   private boolean shouldAutoStart;
   /**
    * Set when a non-configuration instance is requested; onPause resets it to false.
    */
   private boolean isRetained;
   /**
    * Remembers that refresh progress was requested before the options menu held a refresh item.
    * onCreateOptionsMenu replays it once the item is found, and the flag is saved across
    * recreation.
    */
   private boolean refreshPending;
   /**
    * Whether the refresh action stays in the options menu. When false, onCreateOptionsMenu removes
    * the item and forgets refreshMenuItem.
    */
   private boolean needRefreshAction;
   private MenuItem refreshMenuItem;
   private String statusText;
   /**
    * Together with pendingRequestType, this describes one pending permission request. The code is
    * 1, 2 or 3 for ringtone, notification or alarm and doubles as the runtime request code; the
    * type holds the track index. Both are -1 when nothing is pending and are reset after every
    * outcome.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestType = -1;
   /**
    * Reloaded from the podcast preferences default play mode on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private Playlist playlist;
   private Toast toast = null;
   /**
    * Tint for the play, pause, prev and next buttons and the time texts; applyToolbarColors
    * replaces it. iconColor below tints the shuffle and repeat indicators.
    */
   private int accentColor = 0xDFFFFFFF;
   private int iconColor = 0xDFFFFFFF;
   /**
    * serviceBound is true from onServiceConnected until onStop unbinds. serviceBinding marks a
    * bind already requested, so onStart and playTrack do not issue a second bindService while the
    * first is pending.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareButtonShown = true;
   /**
    * Flipped on each blinker tick to alternate the elapsed time view between visible and
    * invisible.
    */
   private boolean blinkState = false;
   /**
    * Built during construction on the main thread, so runnables posted from task callbacks run on
    * the UI thread, where dialogs may be shown and removed.
    */
   private final Handler handler = new Handler();
   /**
    * Rotation of the default display captured at the end of onCreate; -1 until then.
    */
   private int displayRotation = -1;
   /**
    * Track index from the launch intent's AutoPlayTrack extra, read only when there is no saved
    * state; -1 means none. It is consumed after the first attempt, whether or not playback starts.
    */
   private int autoPlayTrack = -1;
   private int toolbarColor;
   /**
    * Broadcasts sent and received through this manager stay inside the app's own process.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Background reconciliation of cache entries against the playlist; onStop cancels it and drops
    * the reference.
    */
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * Cleared when the cache service disconnects.
    */
   private CacheSource cachedItemRef;
   /**
    * These views are looked up lazily and cached. seekBar and trackTitleView are set to null in
    * onStop, and playTrack also drops trackTitleView, so the next lookup fetches them again.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Set by the connection callback and set to null only in onDestroy. Every use checks it for
    * null because the binder's reference may be empty.
    */
   private AudioService audioService;
   /**
    * Binding callbacks for AudioService. On connect, the service is taken from the binder and the
    * controls are refreshed. A paused player on this playlist restarts the blink. The activity and
    * service playlists are then reconciled, any pending auto play is performed, and the indicators
    * are redrawn from the stored modes.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
         ServiceBinder binder = (ServiceBinder) serviceBinder;

         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;
         updateSeekBarAndControls();

         // A paused player on this same playlist resumes the blinking time display, just as the
         // Paused state broadcast would.
         if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
               AudioService.PlaybackState state = audioService.getState();

               if (state == AudioService.PlaybackState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
         }

         if (playlist != null) {
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();

               // A service with no tracks receives the activity's playlist. A service already
               // holding the same playlist is adopted instead, so both sides share one Playlist
               // object along with its current index and state, and the adapter is pointed at it.
               // A different playlist in the service is left in place.
               if (servicePlaylist == null ||
                     servicePlaylist.size() == 0) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 0;
                  audioService.setAutoPlay(false);
               } else if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 0;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }

               // Auto play fires only when the player is stopped, or paused on a different
               // playlist. For example, a service paused on this same playlist gives doAutoPlay
               // false, and the pending request is dropped without playing.
               boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
               boolean doAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistsMatch);
               // An explicit track index from the intent takes priority over the generic auto
               // start. Both flags are cleared so that a later reconnect does not restart
               // playback.
               if (autoPlayTrack >= 0) {
                  if (doAutoPlay) {
                     playTrack(autoPlayTrack);
                  }
                  autoPlayTrack = -1;
                  shouldAutoStart = false;
               } else if (shouldAutoStart) {
                  if (doAutoPlay) {
                     playTrack(0);
                  }
                  shouldAutoStart = false;
               }
            }
         }

         // The indicators are always redrawn from the stored preferences after a connect, even
         // when audioService is null.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; audioService keeps its last value until onDestroy, so other
         // code still null-checks it.
         serviceBound = false;
      }
   };
   private AudioCacheService audioCacheService;
   private boolean audioCacheBound;
   /**
    * Binding callbacks for AudioCacheService. On connect, the service selects its cache data file
    * and preloads this screen's cache file. On disconnect, the flag and the cached item reference
    * are cleared.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
         ServiceBinder binder = (ServiceBinder) serviceBinder;

         audioCacheService = (AudioCacheService) binder.serviceRef.get();
         audioCacheBound = true;
         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.preload("Audio48542_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         audioCacheBound = false;
         cachedItemRef = null;
      }
   };
   /**
    * Each run flips currentTimeView between visible and invisible, producing a blinking elapsed
    * time while playback is paused. stopBlinking stops the controller and forces the view back to
    * visible.
    */
   private BlinkController blinker =
         new BlinkController(
               new Runnable() {
                  @Override
                  public final void run() {
                     if (currentTimeView != null) {
                        if (blinkState) {
                           currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                           currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        blinkState = !blinkState;
                     }
                  }
               });
   /**
    * Polls the service position once a second while playing. It reschedules itself only while
    * isPlaying is true, so a pause or stop ends the loop, and updateSeekBarAndControls starts it
    * again. A position of -1 shows 0:00.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();

               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.formatTime(position));
               } else {
                  // ProgressBar clamps progress to its range, so -1 displays as an empty bar.
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
         }
      }
   };

   /**
    * Returns "audio_event": "Audio" is lower-cased and the suffix appended.
    */
   private static String getAnalyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Builds the share text for a track. The title comes first, followed by a parenthesised,
    * comma-separated list of whichever of artist, album and year are non-empty, then the URI after
    * a space if it is shareable. For example, title "Song", artist "A" and year "1999" with no
    * album give "Song (A, 1999)". Without a title, only a non-empty URI is used. In all cases,
    * even a null item, the text is formatted into the listening_to string.
    */
   private String buildTrackLabel(AudioItem item) {
      String text = "";

      if (item != null) {
         String title = item.title;

         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean atLeastOneArtistFound = false;
            boolean atLeastOneAlbumFound = false;
            boolean atLeastOneYearFound = false;

            if (artist != null && artist.length() > 0) {
               atLeastOneArtistFound = true;
            }

            if (album != null && album.length() > 0) {
               atLeastOneAlbumFound = true;
            }

            if (year != null && year.length() > 0) {
               atLeastOneYearFound = true;
            }

            if (atLeastOneArtistFound || atLeastOneAlbumFound || atLeastOneYearFound) {
               String labelText = title + " (";

               if (atLeastOneArtistFound) {
                  labelText = labelText + artist;

                  if (atLeastOneAlbumFound) {
                     labelText = labelText + ", " + album;
                  }

                  if (atLeastOneYearFound) {
                     labelText = labelText + ", " + year;
                  }
               } else {
                  if (atLeastOneAlbumFound) {
                     labelText = labelText + album;

                     if (atLeastOneYearFound) {
                        labelText = labelText + ", " + year;
                     }
                  } else if (atLeastOneYearFound) {
                     labelText = labelText + year;
                  }
               }

               labelText = labelText + ")";

               text = labelText;
            } else {
               text = title;
            }

            // The space is added only when text already exists, so a bare URI never starts with a
            // blank.
            if (item.hasShareableUri()) {
               if (text.length() > 0) {
                  text += " ";
               }

               text += item.uri;
            }
         } else {
            // A track without a title is labelled by its URI alone, if it has one.
            String url = item.uri;

            if (url != null && url.length() > 0) {
               text = item.uri;
            }
         }
      }

      return getString(R.string.listening_to, text);
   }

   /**
    * Makes sure WRITE_EXTERNAL_STORAGE is granted before passing the track to
    * setAsRingtoneOrSound. requestCode 1, 2 or 3 selects ringtone, notification or alarm and is
    * also the runtime request code, so onRequestPermissionsResult can map the answer back;
    * requestType is the track index. When the permission is already held, the action runs
    * immediately and the pending pair is cleared.
    */
   private void requestPermissionAndSetAudio(int requestCode, int requestType) {
      // Stored before any dialog appears, so the dialog listeners and the permission callback can
      // read the request later.
      pendingRequestCode = requestCode;
      pendingRequestType = requestType;

      if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
         // If the user has denied the permission before, an explanation dialog comes first. Only
         // OK goes on to the system request; Cancel, any other button or dismissal clears the
         // pending pair.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final DialogInterface.OnClickListener listener =
                  new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface d, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE: {
                              ActivityCompat
                                    .requestPermissions(Audio48542.this,
                                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                              break;
                           }
                           case DialogInterface.BUTTON_NEGATIVE:
                           default: {
                              pendingRequestCode = -1;
                              pendingRequestType = -1;
                              break;
                           }
                        }
                     }
                  };

            final DialogInterface.OnCancelListener cancelListener =
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface d) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                     }
                  };

            showConfirmDialog(
                  getString(R.string.file_save_permission_request), listener,
                  cancelListener);
         } else {
            // Otherwise the system prompt appears directly, and the answer arrives in
            // onRequestPermissionsResult with the same code.
            ActivityCompat.requestPermissions(this,
                                              new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestCode);
         }
         // Returning here keeps the pending pair alive until the user answers the prompt.
         return;
      } else {
         // Permission has already been granted
         switch (requestCode) {
            // Codes other than 1, 2 and 3 fall through without action, and the pair is cleared
            // below.
            case 1: {
               setAsRingtoneOrSound(requestType, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2: {
               setAsRingtoneOrSound(requestType,
                                    RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3: {
               setAsRingtoneOrSound(requestType, RingtoneManager.TYPE_ALARM);
               break;
            }
         }
      }

      pendingRequestCode = -1;
      pendingRequestType = -1;
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist. The age limit is passed as
    * MAX_AGE_MILLISECS: 86400000, which is 24 hours, from onRestart and a normal onCreate, and 0
    * from onCreate when track info is shown or pending. The result returns as a PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent(
            "frog.makcrit.mak.plekenture.Audio48542.PlaylistManager.action.LOAD", null, this,
            Audio48542_PlaylistManager.class);

      intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",
                      "Audio48542_playlist.json");
      intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS",
                      maxAgeMillis);

      startService(intent);
   }

   /**
    * Turns stream info into the track info dialog text. It clears the pending fetch at once, then
    * posts to the main thread because it can be called from a task callback. There it removes
    * progress dialog 3 and shows info dialog 2. Null info, or info equal by reference to
    * StreamInfo.empty(), yields only the item title with no listener section.
    */
   private void showTrackInfo(final AudioItem item, final StreamInfo info) {
      pendingTask = null;
      pendingTrackItem = null;

      if (handler != null) {
         handler.post(
               new Runnable() {
                  @Override
                  public final void run() {
                     removeDialog(3);

                     String shoutcast = "";

                     // The comparison with StreamInfo.empty() is by reference, not by content.
                     if (info != null && info != StreamInfo.empty()) {
                        String lineEnding = System.getProperty("line.separator");

                        // When the stream reports a current song, the title becomes the item
                        // title, a blank line, then the song, joined with the platform line
                        // separator.
                        if (info.getSongTitle().length() > 0) {
                           trackInfoTitle =
                                 item.title + lineEnding + lineEnding +
                                       info.getSongTitle();
                        } else {
                           trackInfoTitle = item.title;
                        }

                        // A non-zero status is shown as online; zero is shown as offline.
                        int status = info.status != 0 ?
                              R.string.metadata_status_online :
                              R.string.metadata_status_offline;

                        shoutcast =
                              getString(status) + lineEnding +
                                    getString(
                                          R.string.metadata_current_listeners,
                                          info.currentListeners,
                                          info.uniqueListeners) +
                                    lineEnding +
                                    getString(R.string.metadata_peak_listeners,
                                              info.peakListeners) +
                                    lineEnding +
                                    getString(R.string.metadata_max_listeners,
                                              info.maxListeners) +
                                    lineEnding +
                                    getString(R.string.metadata_bitrate,
                                              info.bitrate);
                     } else {
                        trackInfoTitle = item.title;
                     }

                     trackInfoShoutcast = shoutcast;
                     // Stream entries carry no artist, album or year, so those sections stay
                     // hidden in the dialog.
                     trackInfoArtist = "";
                     trackInfoAlbum = "";
                     trackInfoYear = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(2);
                     isNewMetadata(item.uri);
                  }
               });
      }
   }

   /**
    * True for a non-null URL that differs from the one whose fetch last failed. Dialog 3 uses it
    * to skip refetching a stream that already failed and to show empty info at once instead.
    */
   private boolean isNewMetadata(String html) {
      return (html != null && !html.equals(lastMetadataHtml));
   }

   /**
    * Shows an OK/Cancel alert whose two buttons share one listener that switches on the button id.
    * Back or an outside touch goes to cancelListener.
    */
   private void showConfirmDialog(
         String msg, DialogInterface.OnClickListener buttonListener,
         DialogInterface.OnCancelListener
               cancelListener) {
      AlertDialog.Builder bdlder =
            new AlertDialog.Builder(this).setMessage(msg)
                  .setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(
                        android.R.string.cancel, buttonListener)
                  .setOnCancelListener(cancelListener);

      AlertDialog dlg = bdlder.create();
      dlg.show();
   }

   /**
    * Shows exactly one of play and pause. Pause appears only when the service is playing this
    * activity's playlist, so a service busy with another playlist still shows play here. Both
    * button lookups are cached on first use.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean updatedForItem = playing && isPlayingCurrentPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null) {
         if (updatedForItem) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         if (updatedForItem) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * SHUFFLE keeps the current drawable and tints it with the accent colour. Any other mode
    * restores the shuffle drawable and uses the icon colour.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);

      if (shuffleButton != null) {
         switch (shuffleMode) {
            case SHUFFLE: {
               shuffleButton.setColorFilter(accentColor,
                                            PorterDuff.Mode.SRC_IN);
               break;
            }
            case SEQUENTIAL: {
               shuffleButton.setImageDrawable(
                     getResources().getDrawable(
                           R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(iconColor,
                                            PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               shuffleButton.setImageDrawable(
                     getResources().getDrawable(
                           R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(iconColor,
                                            PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Applies the mode to the activity's playlist and to the service's playlist, which may be the
    * same object after the connection adopts it. The service list is shuffled only when there is
    * no local playlist or its order differs from the just shuffled local one. The mode is then
    * stored under PLAYLIST_MODE and an optional toast is shown.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String
         toastText) {
      if (playlist != null) {
         playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = (audioService != null) ?
            audioService.getPlaylist() :
            null;

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            boolean shuffle = playlist == null ||
                  !servicePlaylist.hasSameOrder(playlist);

            if (shuffle) {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(mode);

      // commit writes synchronously, so a toggle that immediately calls getShuffleMode reads the
      // new value.
      SharedPreferences prefs = getPlayerPreferences();

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * OFF shows the plain repeat icon in the icon colour. ONE_TRACK shows the repeat-one icon and
    * ALL_TRACKS the plain icon, both tinted with the accent colour.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

      if (repeatButton != null) {
         switch (repeatMode) {
            case OFF: {
               repeatButton.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(iconColor,
                                           PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK: {
               repeatButton.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatButton.setColorFilter(accentColor,
                                           PorterDuff.Mode.SRC_IN);
               break;
            }
            case ALL_TRACKS: {
               repeatButton.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               repeatButton.setColorFilter(accentColor,
                                           PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               repeatButton.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(iconColor,
                                           PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Pushes the repeat mode to the service first, then to the local playlist, redraws the
    * indicator, and stores it under REPEAT_MODE, which getRepeatMode reads back on every toggle
    * and menu preparation.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String
         toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPlayerPreferences();

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * Used when Settings.System.canWrite is false. After confirmation, it opens the system
    * write-settings screen for this package with request code 50. onActivityResult rechecks the
    * setting and resumes the stored request through requestPermissionAndSetAudio. Declining clears
    * the pending pair.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int requestType) {
      pendingRequestCode = requestCode;
      pendingRequestType = requestType;

      final DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface d, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:frog.makcrit.mak.plekenture"));
                        startActivityForResult(intent, 50);
                        break;
                     }
                     case DialogInterface.BUTTON_NEGATIVE:
                     default: {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                     }
                  }
               }
            };

      final DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface d) {
                  pendingRequestCode = -1;
                  pendingRequestType = -1;
               }
            };

      showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
   }

   // Brings the service's playlist in line with a freshly loaded or expanded one
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Returns early, leaving the service untouched, only when the service holds a playlist that
      // is neither equal to the activity's current one nor the same playlist as the new one. In
      // every other case with a bound service, the new playlist is installed with player type 0.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null) {
            Playlist.prepare();

            // When the service list differs from the activity's old list but is the same playlist,
            // the service's current track position is carried into the new list.
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // If the service index is unset or no longer points at the item being played, it is
               // recomputed by locating the current item in the new list, first with indexOf and
               // then by URI. For example, a service at index 4 playing a track that now sits at
               // position 2 gives currentIndex 2.
               int currentIndex = servicePlaylist.getCurrentIndex();

               if (currentIndex == -1 ||
                     !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();

                  if (currentItem != null) {
                     currentIndex = newPlaylist.indexOf(currentItem);

                     if (currentIndex == -1) {
                        currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     currentIndex = -1;
                  }
               }

               // An index of -1 or one out of range leaves the new list's own current index
               // untouched.
               if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }

            // The new list takes over the service's playback state, so rows and controls reflect
            // playing or paused correctly.
            newPlaylist.playerState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 0;
      }
   }

   /**
    * Reuses a single Toast, so a new message updates the existing toast instead of queueing
    * another one. Null or empty text shows nothing.
    */
   private void showToast(String toastText) {
      if (toastText != null && toastText.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null) {
            toast.setText(toastText);
            toast.show();
         }
      }
   }

   /**
    * Checks preconditions, then delegates to SetRingtoneService. External storage must be mounted,
    * a playlist must exist, the position must be valid, live streams are rejected, and the
    * ringtone type also requires telephony. Each failure shows a long toast. On success, the item,
    * the playlist folder and the type are sent to the service.
    */
   private void setAsRingtoneOrSound(int selectedPosition, int ringtoneType) {
      boolean isAvailable = "mounted".equals(Environment.getExternalStorageState());

      if (isAvailable) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(selectedPosition) ? playlist.getItem(selectedPosition) : null;

            if (item != null) {
               if (item.trackType.isLiveStream()) {
                  // getTypeName accepts only the three RingtoneManager types that the callers pass
                  // here.
                  String msg = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));

                  Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                  toast.show();
               } else {
                  boolean telephony = hasTelephony();

                  // A device without a phone radio may still set notification and alarm sounds;
                  // only the ringtone is refused.
                  if (!telephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                     Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                     toast.show();
                  } else {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
         }
      } else {
         String msg = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));

         Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
         toast.show();
      }
   }

   /**
    * Looks up the total time view on first use and ignores the call if the layout has no such
    * view.
    */
   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   /**
    * c is the toolbar swatch's text colour, or -1 when no swatch was found. With -1, the primary
    * colour of a context themed with toolbar_theme becomes the accent; if that attribute does not
    * resolve, accentColor keeps its previous value. The playback controls and time texts are then
    * tinted with the accent, and the shuffle and repeat indicators with the icon colour.
    */
   private void applyToolbarColors(int c) {
      if (c == -1) {
         // no swatch was found
         int resId = ThemeUtils.resolveResourceId(this,
                                              R.attr.toolbar_theme);
         if (resId != 0) {
            c = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resId));
            accentColor = c;
         }
      } else {
         accentColor = c;
      }

      // iconColor defaults to the accent and is replaced by the toolbar theme's secondary colour
      // only when that theme resolves, with the accent passed as the fallback.
      iconColor = accentColor;

      int iconResId =
            ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (iconResId != 0) {
         iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, iconResId), accentColor);
      }

      ImageView img;

      img = (ImageView) findViewById(R.id.play);
      if (img != null) {
         img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      img = (ImageView) findViewById(R.id.pause);
      if (img != null) {
         img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tx;

      tx = (TextView) findViewById(R.id.track_title);
      if (tx != null) {
         tx.setTextColor(accentColor);
      }

      tx = (TextView) findViewById(R.id.time_current);
      if (tx != null) {
         tx.setTextColor(accentColor);
      }

      img = (ImageView) findViewById(R.id.prev);
      if (img != null) {
         img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      img = (ImageView) findViewById(R.id.next);
      if (img != null) {
         img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      img = (ImageView) findViewById(R.id.indicator_shuffle);
      if (img != null) {
         img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      img = (ImageView) findViewById(R.id.indicator_repeat);
      if (img != null) {
         img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }

      tx = (TextView) findViewById(R.id.time_total);
      if (tx != null) {
         tx.setTextColor(accentColor);
      }
   }

   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * Starts a track by index. The local playlist's current index is set, and the track is looked
    * up through the adapter. Only when an item exists and audioService is set does the playlist go
    * to the service, followed by a play intent carrying TRACK_INDEX. If the connection is not
    * bound yet, the same intent is used to bind; otherwise the controls are refreshed right away.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      // recyclerView is set in onCreate before any click or callback can reach here.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

      if (item != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next title update look it up again.
            trackTitleView = null;

            if (!serviceBound) {
               serviceBinding = true;
               bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
               updateSeekBarAndControls();
            }
         }
      }
   }

   /**
    * statusText mirrors the shown title, so it can be saved across recreation and compared with
    * the no_track placeholder by the broadcast handlers.
    */
   private void setTrackTitle(String text) {
      statusText = text;

      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }

      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio48542_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean isParentReachable() {
      // The shared ParentChecker decides reachability using the "material" key.
      return themeHelper.isReachable(this, "material");
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Negative indexes are ignored; any other index starts that track through playTrack.
    */
   @Override
   public final void onItemClick(int index) {
      if (index < 0) {
         return;
      }

      playTrack(index);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the long-press menu for a track. Each item's id is the track position, and its group
    * selects the action: 6 for track info, and Menu.FIRST through Menu.FIRST + 3 for ringtone,
    * notification, alarm and share, matching onContextItemSelected. The ringtone entry also
    * requires telephony. An invalid position leaves the menu empty.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         // position is actually track index
         AudioItem item = playlist.getItem(position);

         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && hasTelephony()) {
            menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Returns the localized name of a RingtoneManager type for messages; any other value throws
    * IllegalArgumentException.
    */
   private String getTypeName(int ringtoneType) {
      String text;

      switch (ringtoneType) {
         case RingtoneManager.TYPE_ALARM: {
            text = getString(R.string.alarm_sound);
            break;
         }
         case RingtoneManager.TYPE_RINGTONE: {
            text = getString(R.string.ringtone);
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            text = getString(R.string.notification_sound);
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }

      return text;
   }

   /**
    * Rebuilds the playlist from the bundled resource arrays. An expander carrying the folder,
    * stored modes and owner class is built and stored as the manager's current playlist. The
    * manager is then asked to expand it from the files, titles, descriptions and track type arrays
    * and to save the result to the JSON file. Refresh progress shows until PLAYLIST_EXPANDED or an
    * ERROR_EXPANDING broadcast arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(
            "frog.makcrit.mak.plekenture.Audio48542.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio48542_PlaylistManager.class);

      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

      builder.folder = "Audio48542/playlist_388441_341420_48542";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();

      Audio48542_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Audio48542_track_files);
      intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Audio48542_track_titles);
      intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Audio48542_track_descriptions);
      intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Audio48542_track_types);
      intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",
                      "Audio48542_playlist.json");
      intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);
      showRefreshProgress();
   }

   /**
    * Creates the adapter on first use and otherwise swaps in the current playlist. It then
    * restores the saved scroll position from listIndex and performs any pending auto play, using
    * the same rules as the service connection callback. Whichever of these two paths first finds
    * both the playlist and the service present consumes the auto play flags.
    */
   private void refreshPlaylistAdapter() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(
               new PlaylistAdapter(this, this, this, playlist,
                                   R.layout.audio_list_row_audio48542));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)
               recyclerView.getAdapter();

         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // getPreferences is keyed to this activity and separate from the player preferences file
      // that holds the modes.
      SharedPreferences settings = getPreferences(MODE_PRIVATE);

      if (settings != null) {
         int index = settings.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean doAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistsMatch);

            if (doAutoPlay) {
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
            shouldAutoStart = false;
         } else if (shouldAutoStart) {
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean doAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistsMatch);

            if (doAutoPlay) {
               playTrack(0);
            }

            shouldAutoStart = false;
         }
      }
   }

   /**
    * A fixed file name, unlike getPreferences, which is keyed by activity. It holds REPEAT_MODE
    * and PLAYLIST_MODE.
    */
   private SharedPreferences getPlayerPreferences() {
      return this.getSharedPreferences("frog.makcrit.mak.plekenture.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Reads REPEAT_MODE, defaulting to OFF when nothing is stored. valueOf throws
    * IllegalArgumentException if the stored text is not a RepeatMode constant name.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;

      SharedPreferences prefs = getPlayerPreferences();

      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. A stored name that is not a ShuffleMode
    * constant makes valueOf throw IllegalArgumentException.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;

      SharedPreferences prefs = getPlayerPreferences();

      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Stores the first fully visible row as listIndex, or 0 when no row is fully visible, along
    * with the playlist's player state and current track. It runs from onPause and before a
    * refresh, so refreshPlaylistAdapter can scroll back. Nothing is saved before the layout
    * manager exists.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1) {
            index = 0;
         }

         SharedPreferences settings = getPreferences(MODE_PRIVATE);

         if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
               editor.putInt("listIndex", index);

               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True when the service holds the same playlist as the activity, whatever its playback state.
    * Buttons and broadcasts use it to decide whether to act on the service or only on the local
    * list.
    */
   private boolean isPlayingCurrentPlaylist() {
      return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Before API 23 (M), write settings access is granted at install, so true is returned without
    * asking.
    */
   private boolean canWriteSettings() {
      boolean permission = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         permission = Settings.System.canWrite(this);
      }
      return permission;
   }

   /**
    * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE disables
    * the ringtone option.
    */
   private boolean hasTelephony() {
      TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expands the refresh action view as a progress indicator. Before the options menu provides the
    * item, it records refreshPending instead, and onCreateOptionsMenu replays the request.
    */
   private void showRefreshProgress() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         refreshPending = false;
      } else {
         refreshPending = true;
      }
   }

   /**
    * Collapses the refresh action if present and always clears refreshPending, so an old request
    * is not replayed when the menu is rebuilt.
    */
   private void hideRefreshProgress() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      refreshPending = false;
   }

   /**
    * True only when the cache service is bound, the name is non-empty, and a file exists at the
    * path the service gives for that name.
    */
   private boolean cachedFileExists(String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getCachePath(fileName)).exists();
   }

   /**
    * Request 50 comes back from the write-settings screen. The result code is not consulted;
    * canWriteSettings is checked instead. If granted, the stored request resumes through the
    * storage permission step; otherwise the pending pair is cleared.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingRequestType != -1) {
               requestPermissionAndSetAudio(pendingRequestCode, pendingRequestType);
            }
         } else {
            pendingRequestCode = -1;
            pendingRequestType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Dispatches the transport and mode buttons. Play, pause and stop go through the service. Prev
    * and next use the service only when it holds this playlist; otherwise they just move the local
    * current index and redraw the list. Shuffle toggles between sequential and shuffle. Repeat
    * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();

         if (id == R.id.play) {
            if (audioService != null) {
               // The activity's playlist is installed first so that TRACK_INDEX refers to it; with
               // no playlist, index 0 is sent.
               audioService.setPlaylist(playlist);
               audioService.playerType = 0;

               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
               intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
               startService(intent);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.prev) {
            // When the service is busy with a different playlist, skipping only changes which
            // local track is current, without starting playback.
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.previous();

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist,
                                 Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist,
                                 Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               mode = Playlist.ShuffleMode.SHUFFLE;
               setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
               mode = Playlist.ShuffleMode.SEQUENTIAL;
               setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
               case OFF: {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK: {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS: {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }
            }
         }
      }
   }

   /**
    * Handles items built by onCreateContextMenu. The item id is the track position and the group
    * chooses the action. Ringtone, notification and alarm route through the write-settings check
    * and then the storage permission, carrying codes 1, 2 and 3. Groups 11 to 19 download, cancel,
    * play, pause, stop, restart or delete a cached track. Unknown groups go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int index = item.getItemId();

      if (index == -1) {
         return super.onContextItemSelected(item);
      }

      int group = item.getGroupId();

      switch (group) {
         // Track info stores the item and shows progress dialog 3; preparing that dialog starts
         // the metadata fetch.
         case 6: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);

               if (audioItem != null) {
                  audioItem.trackType.isLiveStream();
                  pendingTrackItem = audioItem;
                  showDialog(3);
               }
            }
            break;
         }
         case Menu.FIRST: {
            // Set as ringtone
            if (ringtoneEnabled) {
               // Without write-settings access, the user is sent to the system screen first, and
               // the request resumes in onActivityResult.
               if (canWriteSettings()) {
                  requestPermissionAndSetAudio(1, index);
               } else {
                  requestWriteSettingsPermission(1, index);
               }
            }
            break;
         }
         case Menu.FIRST + 1: {
            // Set as notification sound
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  requestPermissionAndSetAudio(2, index);
               } else {
                  requestWriteSettingsPermission(2, index);
               }
            }
            break;
         }
         case Menu.FIRST + 2: {
            // Set as alarm sound
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  requestPermissionAndSetAudio(3, index);
               } else {
                  requestWriteSettingsPermission(3, index);
               }
            }
            break;
         }
         case Menu.FIRST + 3: {
            // Share
            if (shareEnabled) {
               // Sharing uses the track label, or the app name text if that label is empty.
               // Nothing is sent when the playlist or item is missing; a toast appears instead.
               Intent sendIntent = null;

               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);

                  if (audioItem != null) {
                     String text = buildTrackLabel(audioItem);

                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppNames.getName(this, listeningIconRes));
                     }

                     sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                  } else {
                     Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist,
                                 Toast.LENGTH_LONG).show();
               }

               if (sendIntent != null) {
                  startActivity(sendIntent);
               }
            }
            break;
         }
         default: {
            Intent intent;

            switch (group) {
               case 11: {
                  // download the track and play it once cached
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(index);

                     // Only downloadable tracks that are not live streams qualify; other items
                     // leave the switch and return true without action.
                     if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one from the same component, which would be reused.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries what the service needs to start the track later
                        // on its own: track index, player type, playlist id, the manager's action
                        // prefix, the title when present, and a PendingIntent that reloads the
                        // playlist JSON.
                        Intent playIntent = new Intent("frog.makcrit.mak.plekenture.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TRACK_INDEX", index);
                        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                           playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio48542_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                           playIntent.putExtra("frog.makcrit.mak.plekenture.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio48542_PlaylistManager.createLoadIntent(this, "Audio48542_playlist.json");
                        playIntent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // With the cache service bound, the download starts directly and is given
                        // the play PendingIntent. Otherwise, a DOWNLOAD intent with AUTOPLAY true
                        // and the same PendingIntent goes to the cache service.
                        if (service != null) {
                           if (audioCacheService != null) {
                              audioCacheService.startDownload(audioItem.uri, false, true, service);
                           } else {
                              intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                              intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                              intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", true);
                              intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", service);
                              startService(intent);
                           }

                           getAnalyticsEventName();
                           getActivityTitleForAnalytics();
                           return true;
                        }

                        // getService returned null, so the user is told the audio service could
                        // not be started.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                        return true;
                     }
                  }
                  break;
               }
               // Downloads the track without playing it afterwards, either through the bound
               // service or with a DOWNLOAD intent carrying AUTOPLAY false.
               case 12: {
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(index);

                     if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                           audioCacheService.downloadAudio(audioItem.uri, false);
                        } else {
                           intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                           startService(intent);
                        }
                     }
                  }
                  break;
               }
               // Cancelling requires the bound cache service; there is no intent route for it.
               case 13: {
                  if (playlist != null && audioCacheService != null) {
                     AudioItem audioItem = playlist.getItem(index);

                     if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                     }
                  }
                  break;
               }
               // Both groups play the chosen track through playTrack.
               case 14:
               case 15: {
                  playTrack(index);

                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  break;
               }
               // Pause and stop act only when this exact track is the service's current one in
               // this same playlist. Otherwise the item is consumed without effect.
               case 16: {
                  if (audioService != null && playlist != null) {
                     boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                     if (playingThisTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                     }
                  }
                  break;
               }
               case 17: {
                  if (audioService != null && playlist != null) {
                     boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                     if (playingThisTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                     }
                  }
                  break;
               }
               // For the current track, restart seeks the service to 0 and resets the cached
               // progress for its URI. For other tracks, only the cached progress is reset, which
               // needs the cache service. The list is redrawn only when one of these happened.
               case 18: {
                  if (audioService != null && playlist != null) {
                     boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                     boolean handledRestart = false;

                     if (playingThisTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                           audioCacheService.setProgress(playlist.getUri(index), 0);
                        }

                        handledRestart = true;
                     } else {
                        if (audioCacheService != null) {
                           audioCacheService.setProgress(playlist.getUri(index), 0);
                           handledRestart = true;
                        }
                     }

                     if (handledRestart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }
                  break;
               }
               // Deletes the cached copy, either through the bound cache service or with a DELETE
               // intent.
               case 19: {
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(index);

                     if (audioItem != null) {
                        if (audioCacheService != null) {
                           audioCacheService.deleteCached(audioItem.uri);
                        } else {
                           intent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", audioItem.uri);
                           startService(intent);
                        }
                     }
                  }
                  break;
               }
               default: {
                  return super.onContextItemSelected(item);
               }
            }
         }
      }

      return true;
   }

   /**
    * Sets up the controls and the list, restores the dialog, title and refresh state, decides
    * whether to auto play, then obtains the playlist. An expandable playlist loads asynchronously
    * through the manager unless a load is already running. Any other playlist is built
    * synchronously from resource arrays. Display rotation and the toolbar colours are captured
    * last.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio48542_activity_title);

      // The controls stub is inflated in place; with setInflatedId(View.NO_ID), the inflated view
      // keeps whatever id its own layout gives it.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);

         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton imgButton = (ImageButton) findViewById(R.id.prev);

      if (imgButton != null) {
         imgButton.setOnClickListener(this);
      }

      imgButton = (ImageButton) findViewById(R.id.next);

      if (imgButton != null) {
         imgButton.setOnClickListener(this);
      }

      imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (imgButton != null) {
         imgButton.setOnClickListener(this);
      }

      imgButton = (ImageButton) findViewById(R.id.indicator_repeat);

      if (imgButton != null) {
         imgButton.setOnClickListener(this);
      }

      // The layout must contain the recycler, because the result is used without a null check.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (listeningIconRes == -1) {
         listeningIconRes = AppNames.getId(this);
      }

      boolean showTrackInfoAfterLoadingPlaylist = false;

      // After recreation, the track info text, title and refresh flags come back from the bundle
      // under the keys written by onSaveInstanceState. A saved pending item means a lookup was
      // interrupted.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

         if (pendingTrackItem != null) {
            showTrackInfoAfterLoadingPlaylist = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");

         if (statusText != null) {
            setTrackTitle(statusText);
         }

         refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      boolean fromNotification = false;

      Intent startIntent = getIntent();

      if (startIntent != null) {
         // AutoPlayTrack is read only on a first launch, so a rotation does not replay it.
         if (savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
         }
         fromNotification = startIntent.getBooleanExtra("fromNotification", false);
      }

      // Auto start is for fresh launches only; recreation and notification taps leave current
      // playback alone.
      if (savedInstanceState != null || fromNotification) {
         shouldAutoStart = false;
      } else {
         shouldAutoStart = true;
      }

      // If the manager is already loading, a result broadcast is still coming. Only the expandable
      // flag is recomputed, on a fresh start, and progress is shown if an expansion is running.
      if (!Audio48542_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this,
                                                    R.array.Audio48542_track_types,
                                                    R.array.Audio48542_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // 86400000 ms is 24 hours; 0 is passed instead while track info is showing or still
            // pending.
            long maxAgeMillis =
                  (!showingTrackInfo && !showTrackInfoAfterLoadingPlaylist) ?
                        86400000L :
                        0L;
            loadPlaylist(maxAgeMillis);
         } else {
            // Non-expandable playlists are built in place from the four resource arrays and shown
            // at once, without any manager broadcast.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

            builder.folder = "Audio48542/playlist_388441_341420_48542";

            Playlist.PlaylistExpander resourceBuilder =
                  builder.addTracks(this,
                                        R.array.Audio48542_track_files,
                                        R.array.Audio48542_track_titles,
                                        R.array.Audio48542_track_descriptions,
                                        R.array.Audio48542_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClassName = getClass().getName();

            playlist = resourceBuilder.build();

            refreshPlaylistAdapter();
         }
      } else {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio48542_track_types,
                                                       R.array.Audio48542_track_files);
            needRefreshAction = playlistExpandable;
         }

         if (Audio48542_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      }

      // The hardware volume keys control the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adBanner =
            (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadAd(this, adBanner);

      Display display = ((WindowManager)
            getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      applyToolbarColors(-1);
   }

   /**
    * Dialog 2 is the track info box inflated from audio_track_info; both its OK button and cancel
    * clear showingTrackInfo. Dialog 3 is an indeterminate progress box. Its cancel stops the
    * running task and removes the dialog so it is rebuilt next time. Other ids go to the
    * superclass.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;

      switch (id) {
         case 2: {
            // The inflated view is kept, so onPrepareDialog and onSaveInstanceState can reach its
            // child views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            DialogInterface.OnClickListener buttonListener =
                  new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog,
                                               int whichButton) {
                        showingTrackInfo = false;
                     }
                  };

            DialogInterface.OnCancelListener cancelListener =
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  };

            AlertDialog.Builder bdlder =
                  new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, buttonListener)
                        .setOnCancelListener(cancelListener);
            AlertDialog alert = bdlder.create();

            dialog = alert;
            break;
         }
         case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            DialogInterface.OnCancelListener cancelListener =
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        // Cancellation acts only when a task is pending.
                        if (pendingTask != null) {
                           pendingTask.cancel(true);
                           pendingTask = null;
                           pendingTrackItem = null;
                           removeDialog(3);
                        }
                     }
                  };

            progressDialog.setOnCancelListener(cancelListener);
            dialog = progressDialog;
            break;
         }
         default: {
            dialog = super.onCreateDialog(id);
         }
      }

      return dialog;
   }

   /**
    * Runs before each showing. For dialog 2, it copies the trackInfo strings into the view, hiding
    * the heading, divider and text of every empty section, and restores the saved scroll offset.
    * For dialog 3, it starts the metadata lookup that later replaces the progress box with dialog
    * 2, or removes the box when there is no item.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case 2: {
            if (showingTrackInfo && trackInfoView != null) {
               TextView textView;
               View headingView;
               View lineView;

               textView = (TextView) trackInfoView.findViewById(R.id.title_text);

               if (textView != null) {
                  // A null or empty title shows the track_has_no_title text instead.
                  String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title);

                  textView.setText(text);
               }

               headingView =
                     trackInfoView.findViewById(R.id.artist_heading);
               lineView =
                     trackInfoView.findViewById(R.id.artist_line);
               textView =
                     (TextView) trackInfoView.findViewById(R.id.artist_text);

               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               headingView =
                     trackInfoView.findViewById(R.id.album_heading);
               lineView =
                     trackInfoView.findViewById(R.id.album_line);
               textView =
                     (TextView) trackInfoView.findViewById(R.id.album_text);

               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               headingView =
                     trackInfoView.findViewById(R.id.year_heading);
               lineView =
                     trackInfoView.findViewById(R.id.year_line);
               textView =
                     (TextView) trackInfoView.findViewById(R.id.year_text);

               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               headingView =
                     trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView =
                     trackInfoView.findViewById(R.id.shoutcast_line);
               textView =
                     (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

               if (trackInfoShoutcast != null &&
                     trackInfoShoutcast.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               headingView =
                     trackInfoView.findViewById(R.id.description_heading);
               lineView =
                     trackInfoView.findViewById(R.id.description_line);
               textView =
                     (TextView) trackInfoView.findViewById(R.id.description_text);

               if (trackInfoDescription != null &&
                     trackInfoDescription.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     final ScrollView scrollView =
                           (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Posted so the scroll runs after layout, when the scroll view knows its
                        // content height.
                        scrollView.post(
                              new Runnable() {
                                 @Override
                                 public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                 }
                              });
                     }
                  }
               } else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }
         case 3: {
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
               // Live streams are fetched with MetadataFetchTask on the URI, unless that URI
               // already failed; in that case empty info is shown at once.
               if (trackItem.trackType.isLiveStream()) {
                  if (isNewMetadata(trackItem.uri)) {
                     pendingTrackItem = trackItem;
                     MetadataFetchTask.DownloadCallback listener =
                           new MetadataFetchTask.DownloadCallback() {
                              @Override
                              public void onStreamInfo(StreamInfo info) {
                                 showTrackInfo(trackItem, info);
                              }

                              @Override
                              public void onError(String url, int code) {
                                 // Only exception and bad-page errors record the URL. With any
                                 // other error code, the same stream is fetched again the next
                                 // time info is requested.
                                 if (code == MetadataFetchTask.ERROR_EXCEPTION || code == MetadataFetchTask.ERROR_BAD_PAGE) {
                                    lastMetadataHtml = url;
                                 }
                              }
                           };
                     MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                     pendingTask = fetchTask;
                     fetchTask.execute(trackItem.uri);
                  } else {
                     showTrackInfo(trackItem, StreamInfo.empty());
                  }
               } else {
                  // Other tracks have their tags read through one shared callback: assets with
                  // AssetInfoTask on a file descriptor, everything else with MetadataTask on the
                  // URI.
                  pendingTrackItem = trackItem;

                  InfoCallback callback =
                        new InfoCallback() {
                           @Override
                           public void onTrackInfo(TrackInfo info) {
                              // A null result is treated as empty tags, and a missing tag title
                              // falls back to the item's title.
                              final TrackInfo tags = info != null ? info : TrackInfo.empty();
                              pendingTask = null;
                              pendingTrackItem = null;

                              if (handler != null) {
                                 // Posted to the main thread handler because dialog changes must
                                 // happen on the UI thread.
                                 handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                       removeDialog(3);
                                       trackInfoTitle = tags.title != null ? tags.title : trackItem.title;
                                       trackInfoArtist = tags.artist;
                                       trackInfoAlbum = tags.album;
                                       trackInfoYear = tags.year;
                                       trackInfoShoutcast = "";
                                       trackInfoDescription = trackItem.description;
                                       trackInfoScrollY = 0;
                                       showingTrackInfo = true;
                                       showDialog(2);
                                    }
                                 });
                              }
                           }
                        };
                  if (trackItem.isAsset()) {
                     AssetInfoTask assetTask = new AssetInfoTask(callback);
                     pendingTask = assetTask;
                     try {
                        String path = trackItem.uri;
                        // Asset paths are relative to the playlist folder, or to the fixed default
                        // folder when no playlist is loaded. An empty folder leaves the path
                        // unchanged.
                        String folderPath = (playlist != null) ?
                              playlist.folder :
                              "Audio48542/playlist_388441_341420_48542";

                        if (folderPath != null && !"".equals(folderPath)) {
                           path = folderPath + "/" + path;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetTask.execute(afd);
                     } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 showTrackInfo(trackItem, null);
                              }
                           });
                        }
                     }
                  } else {
                     MetadataTask metadataTask = new MetadataTask(callback);
                     pendingTask = metadataTask;
                     metadataTask.execute(trackItem.uri);
                  }
               }
            } else {
               // With no item to look up, the progress box is removed on the main thread.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(3);
                     }
                  });
               }
            }
            break;
         }
      }
   }

   /**
    * Inflates the options menu and pins share as an always-visible action. The refresh item is
    * kept only when needRefreshAction is set; it is remembered so progress can be shown on it,
    * including a request made before the menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareButtonShown) {
         MenuItem shareItem = menu.findItem(R.id.share);

         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshPending) {
            showRefreshProgress();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return (super.onCreateOptionsMenu(inflater, menu, false));
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      LinearLayout adBanner =
            (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadAd(this, adBanner);
   }

   /**
    * Cancels any metadata task and drops the service reference; unbinding and receiver removal
    * already happened in onStop.
    */
   @Override
   protected void onDestroy() {
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingTrackItem = null;

      audioService = null;

      super.onDestroy();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Repeat choices count as handled only when a playlist exists. Refresh saves the scroll
    * position and expands the playlist. Share uses the service's now playing text and shareable
    * URI when the player is prepared, otherwise the current item's label, otherwise the app name.
    * Items not handled here go to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      boolean handled = false;

      switch (id) {
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

               setRepeatMode(mode, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

               setRepeatMode(mode, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

               setRepeatMode(mode, null);
               handled = true;
            }
            break;
         }

         case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

            setShuffleMode(mode, null);
            handled = false;
            break;
         }
         case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

            setShuffleMode(mode, null);
            handled = false;
            break;
         }

         case R.id.refresh: {
            savePlaybackState();
            expandPlaylist();
            handled = true;

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         }
         case R.id.share: {
            String text = "";

            if (audioService != null && audioService.isPrepared()) {
               String title = audioService.getNowPlayingText();

               // The no_track placeholder is never shared as a title.
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, title);
               }

               AudioItem audioItem = audioService.getCurrentItem();

               if (audioItem != null && audioItem.hasShareableUri()) {
                  if (text.length() > 0) {
                     text += " ";
                  }

                  text += audioItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               // Without a prepared player, the current playlist item's label is used when an
               // index is set.
               text = buildTrackLabel(playlist.getCurrentItem());
            }

            // When nothing produced text, a listening_to message with the app name is shared
            // instead.
            if (text.length() == 0) {
               text = getString(R.string.listening_to, AppNames.getName(this, listeningIconRes));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(sendIntent);
            handled = true;
            break;
         }
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         }
      }

      boolean result;

      if (handled) {
         result = true;
      } else {
         boolean superHandled = super.onOptionsItemSelected(item);

         if (superHandled) {
            result = true;
         } else {
            result = false;
         }
      }

      return result;
   }

   /**
    * Saving on every pause keeps the scroll and track position for both rotation and leaving the
    * screen.
    */
   @Override
   protected void onPause() {
      super.onPause();
      savePlaybackState();
      isRetained = false;
   }

   /**
    * Each time the menu opens, checks the submenu entries that match the stored shuffle and repeat
    * modes, so they follow changes made through the indicator buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      SubMenu submenu = (item != null) ? item.getSubMenu() : null;

      if (submenu != null) {
         Playlist.ShuffleMode mode = getShuffleMode();
         int id;

         if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            id = R.id.shuffle_mode_off;
         } else {
            id = R.id.shuffle_mode_on;
         }

         item = submenu.findItem(id);

         if (item != null) {
            item.setChecked(true);
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      submenu = (item != null) ? item.getSubMenu() : null;

      if (submenu != null) {
         Playlist.RepeatMode mode = getRepeatMode();
         int id = R.id.repeat_mode_off;

         switch (mode) {
            case OFF: {
               id = R.id.repeat_mode_off;
               break;
            }
            case ONE_TRACK: {
               id = R.id.repeat_mode_single;
               break;
            }
            case ALL_TRACKS: {
               id = R.id.repeat_mode_all;
               break;
            }
         }

         item = submenu.findItem(id);

         if (item != null) {
            item.setChecked(true);
         }
      }

      return (super.onPrepareOptionsMenu(menu));
   }

   /**
    * Maps request codes 1 to 3 back to ringtone, notification and alarm, and applies the stored
    * track index if permission was granted. The pending pair is cleared in every case, including
    * codes passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // permission was granted
               setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // permission was granted
               setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // permission was granted
               setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }

      pendingRequestCode = -1;
      pendingRequestType = -1;
   }

   /**
    * For expandable playlists, reads the manager status again. EXPANDED triggers a fresh
    * expansion, and SAVED reloads the saved file with a one-day limit. Any other status leaves the
    * playlist as it is.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdHelper.onActivityRestart();

         PlaylistStatus status = Audio48542_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            long maxAgeMillis = 86400000L;
            loadPlaylist(maxAgeMillis);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      // Always call the superclass so it can restore the view hierarchy
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      isRetained = true;
      return (super.onRetainCustomNonConfigurationInstance());
   }

   /**
    * Saves the pending item, the failed metadata URL, the dialog text and scroll offset, the title
    * text, and the refresh and expandable flags. onCreate reads each back under the same key.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      // Always call the superclass so it can save the view hierarchy state
      super.onSaveInstanceState(savedInstanceState);

      if (pendingTrackItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      savedInstanceState.putString("LastBad7Html", lastMetadataHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog is showing. Otherwise
      // it is not written, and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast",
                                   trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription",
                                   trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   /**
    * Binds the player service unless a bind is already pending, registers the three local
    * receivers, and refreshes the controls. Each receiver is created only when its field is null,
    * so a repeated start never registers twice. onStop unregisters them and sets the fields to
    * null.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getDefaultPlayMode(this);

      // serviceBinding blocks a second bind between bindService and the connect callback.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("frog.makcrit.mak.plekenture.audio.action.START", null, this, AudioService.class);
         intent.putExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);

         // binding this component to AudioService
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // The player receiver listens for state, now playing text, position, track and error
      // broadcasts in the default category.
      if (audioServiceReceiver == null) {
         IntentFilter mapFilter =
               new IntentFilter("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED");
         mapFilter.addAction("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED");
         mapFilter.addAction("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED");
         mapFilter.addAction("frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED");
         mapFilter.addAction("frog.makcrit.mak.plekenture.broadcast.ERROR");
         mapFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null) {
            // Registering receiver (since we are local, we'll use
            // LocalBroadcastManager)
            localBroadcastManager.registerReceiver(audioServiceReceiver, mapFilter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter mapFilter =
               new IntentFilter("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET");
         mapFilter.addAction("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR");
         mapFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();

         if (setRingtoneReceiver != null) {
            // Registering receiver (since we are local, we'll use
            // LocalBroadcastManager)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, mapFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter mapFilter = new IntentFilter("frog.makcrit.mak.plekenture.Audio48542.PlaylistManager.broadcast.PLAYLIST_LOADED");
         mapFilter.addAction("frog.makcrit.mak.plekenture.Audio48542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         mapFilter.addAction("frog.makcrit.mak.plekenture.Audio48542.PlaylistManager.broadcast.PLAYLIST_SAVED");
         mapFilter.addAction("frog.makcrit.mak.plekenture.Audio48542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         mapFilter.addAction("frog.makcrit.mak.plekenture.Audio48542.PlaylistManager.broadcast.ERROR");
         mapFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null) {
            // Registering receiver (since we are local, we'll use
            // LocalBroadcastManager)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, mapFilter);
         }
      }

      updateSeekBarAndControls();
   }

   /**
    * Saves an expandable playlist, cancels cache sync, unbinds the player, unregisters every
    * receiver and drops cached views. This keeps broadcasts and the connection from reaching the
    * activity while it is stopped.
    */
   @Override
   protected void onStop() {
      super.onStop();

      // The save is skipped while the manager is already saving.
      if (playlistExpandable) {
         if (!Audio48542_PlaylistManager.isSaving(this)) {
            savePlaylist();
         }
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Both flags are reset so the next onStart binds again.
      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // These views are looked up again after the restart.
      trackTitleView = null;
      seekBar = null;

      hideRefreshProgress();
   }

   /**
    * A colour other than -1 paints the controls bar background. The text colour goes to
    * applyToolbarColors, where -1 means fall back to the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int text) {
      if (color != -1) {
         toolbarColor = color;

         LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
         if (v != null) {
            v.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColors(text);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Refreshes the controls from the service. When it plays this playlist, the seek bar is enabled
    * and, once the player is prepared, set to the duration and position; the title is filled in if
    * missing and the once-a-second progress loop starts. Otherwise everything resets to 0:00 and
    * no_track, blinking stops, and the list is redrawn.
    */
   private void updateSeekBarAndControls() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null) {
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
               int max = audioService.getDuration();

               seekBar.setMax(max);

               // The title is overwritten only when none is shown yet or it is the placeholder, so
               // an error text set by a broadcast stays visible.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position = audioService.getPosition();
               String text;

               if (position != -1) {
                  seekBar.setProgress(position);
                  text = TimeFormatter.formatTime(position);
               } else {
                  seekBar.setProgress(0);
                  text = "0:00";
               }

               setCurrentTimeText(text);

               position = audioService.getDuration();
               text = (position != -1) ? TimeFormatter.formatTime(position) : "0:00";

               setTotalTimeText(text);

               // Starts the polling loop only while playing; progressRunnable stops rescheduling
               // itself after a pause or stop.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }

            // A fresh listener is set on every refresh. Only user drags seek the service, and only
            // while it holds this playlist, but the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(
                  new SeekBar.OnSeekBarChangeListener() {
                     @Override
                     public final void onProgressChanged(SeekBar seekBar,
                                                         int progress,
                                                         boolean fromUser) {
                        if (fromUser && audioService != null) {
                           if (isPlayingCurrentPlaylist()) {
                              audioService.seekTo(progress);
                           }
                           String text = TimeFormatter.formatTime(progress);
                           setCurrentTimeText(text);
                        }
                     }

                     @Override
                     public final void onStartTrackingTouch(SeekBar seekBar) {
                     }

                     @Override
                     public final void onStopTrackingTouch(SeekBar seekBar) {
                     }
                  });

            // The play and pause buttons follow the live isPlaying state.
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Hands the current playlist to the manager through its static current slot and asks it to
    * write the JSON file. The PLAYLIST_SAVED broadcast that may follow triggers no action in the
    * receiver.
    */
   private void savePlaylist() {
      Intent intent = new Intent(
            "frog.makcrit.mak.plekenture.Audio48542.PlaylistManager.action.SAVE", null, this,
            Audio48542_PlaylistManager.class);

      intent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", "Audio48542_playlist.json");
      Audio48542_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   /**
    * Stopping also forces the time view visible, because the blinker may have left it hidden.
    * Nothing happens before the time view has been looked up.
    */
   private void stopBlinking() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("frog.makcrit.mak.plekenture.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("frog.makcrit.mak.plekenture.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist,
    * reapply the stored modes, reconcile the service and redraw. LOADED also saves the list back
    * and refreshes the controls, while EXPANDED hides refresh progress. NOT_LOADED falls back to
    * expanding from resources, and an ERROR carrying ERROR_EXPANDING hides progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("frog.makcrit.mak.plekenture.Audio48542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean playingPlaylist = false;

            if (audioService != null) {
               // Computed against the old playlist before it is replaced. It is true when the
               // service has no playlist or holds the same one, in which case the service switches
               // to the new object below.
               playingPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio48542_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // The adopted playlist, with the stored modes applied, is saved back through the
               // manager.
               savePlaylist();

               if (playingPlaylist) {
                  // audioService is non-null here because playingPlaylist becomes true only after
                  // the null check.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 0;
               }

               updateSeekBarAndControls();

               if (audioService != null) {
                  if (isPlayingCurrentPlaylist()) {
                     AudioService.PlaybackState state = audioService.getState();

                     if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                           blinker.start();
                        }
                     }
                  }
               }
            }
         } else if ("frog.makcrit.mak.plekenture.Audio48542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no saved playlist could be loaded, it is rebuilt from resources, showing
            // refresh progress.
            expandPlaylist();
         } else if ("frog.makcrit.mak.plekenture.Audio48542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playingPlaylist = false;

            if (audioService != null) {
               playingPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio48542_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (playingPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 0;
               }
            }

            hideRefreshProgress();
         } else if (!"frog.makcrit.mak.plekenture.Audio48542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "frog.makcrit.mak.plekenture.Audio48542.PlaylistManager.broadcast.ERROR".equals(action)) {
            // An ERROR broadcast names the failing stage as a PlaylistStatus; only an expansion
            // failure changes the UI, by hiding refresh progress.
            String statusName = intent.getStringExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS");

            if (statusName != null) {
               // valueOf throws IllegalArgumentException for a status name that is not a
               // PlaylistStatus constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);

               switch (status) {
                  case ERROR_LOADING:
                  case ERROR_SAVING: {
                     break;
                  }
                  case ERROR_EXPANDING: {
                     hideRefreshProgress();
                     break;
                  }

                  default: {
                     break;
                  }
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Updates the controls from player broadcasts, but only while the service holds this activity's
    * playlist; broadcasts about other playlists are ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!isPlayingCurrentPlaylist()) {
            return;
         }

         if ("frog.makcrit.mak.plekenture.broadcast.STATE_CHANGED".equals(action)) {
            String stateName =
                  intent.getStringExtra("frog.makcrit.mak.plekenture.extra.STATE");
            intent.getIntExtra("frog.makcrit.mak.plekenture.extra.PLAYER_TYPE", 0);
            // A null or unknown state name makes valueOf throw.
            AudioService.PlaybackState state =
                  AudioService.PlaybackState.valueOf(stateName);

            switch (state) {
               // Paused keeps the title and shows play, while the elapsed time starts blinking.
               case Paused: {
                  updatePlayPauseButtons(false);

                  if (blinker != null) {
                     blinker.start();
                  }

                  break;
               }
               case Playing: {
                  updateSeekBarAndControls();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               }
               // Preparing shows the new title and the pause button before audio starts, with the
               // position reset to 0:00.
               case Preparing: {
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);
                  stopBlinking();

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  break;
               }
               // The seek bar is looked up again here because onStop may have cleared it.
               case Stopped: {
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();

                  // After a stop, a real title is blanked, while the no_track placeholder is kept.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }

                  break;
               }

               default: {
                  break;
               }
            }

            // Every state change redraws the list, so row indicators follow the player.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("frog.makcrit.mak.plekenture.broadcast.POSITION_CHANGED".equals(action)) {
            // The position comes from SEEK_POSITION and defaults to 0 when absent.
            if (seekBar != null) {
               int position = intent.getIntExtra("frog.makcrit.mak.plekenture.extra.SEEK_POSITION", 0);

               seekBar.setProgress(position);

               String elapsedTime = TimeFormatter.formatTime(position);

               setCurrentTimeText(elapsedTime);
            }
         } else if ("frog.makcrit.mak.plekenture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.NOW_PLAYING_TEXT");

            // Empty text becomes no_track. While the player is stopped, a title other than the
            // placeholder is blanked instead, matching the Stopped branch.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
               text = "";
            }

            setTrackTitle(text);
         } else if (!"frog.makcrit.mak.plekenture.broadcast.TRACK_CHANGED".equals(action)
               && "frog.makcrit.mak.plekenture.broadcast.ERROR".equals(action)) {
            // An ERROR broadcast's message becomes the title; a null message leaves the title
            // unchanged.
            String text = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");

            if (text != null) {
               setTrackTitle(text);
            }
         }
      }
   }

   /**
    * Reconciles cache entries with every track in the background. Keep flags are cleared when
    * caching is not usable or the file is gone, and set for downloaded files that exist. Queued
    * downloads start when allowed. Stale playing or streaming states become STOPPED, and the
    * current track's state follows the player. The Boolean result tells onPostExecute whether to
    * redraw the list.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio48542 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = activity.playlist;
         boolean repaint = false;

         if (playlist != null && activity.audioCacheService != null) {
            // canUseCache and isDownloadAllowed are read once per run, so a network change during
            // the loop is not seen until the next run.
            boolean wifiFound = NetworkUtils.canUseCache();
            boolean allowDownload = NetworkUtils.isDownloadAllowed();

            if (activity.audioService != null) {
               boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem currentItem = (playingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();

               // The loop checks isCancelled on each pass, so onStop can end it between tracks.
               for (int index = 0; index < size && !isCancelled(); ++index) {
                  AudioItem trackItem = activity.playlist.getItem(index);

                  if (trackItem != null) {
                     String trackUrl = trackItem.uri;
                     boolean isCurrentTrack = trackItem.isSameAs(currentItem);

                     if (activity.audioCacheService.hasItem(trackUrl)) {
                        CacheItem item = activity.audioCacheService.getCacheItem(trackUrl);

                        // Kept items lose the flag when caching is unusable or their file is
                        // missing. Downloaded items gain the flag if their file exists and fall
                        // back to NONE otherwise. Both cases request a redraw.
                        if (item.keep) {
                           if (!(wifiFound && activity.cachedFileExists(item.fileName))) {
                              activity.audioCacheService.setKeepFlag(trackUrl, false);
                              repaint = true;
                           }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                           if (wifiFound && activity.cachedFileExists(item.fileName)) {
                              activity.audioCacheService.setKeepFlag(trackUrl, true);
                           } else {
                              activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                           }
                           repaint = true;
                        }

                        CacheItem.CacheState state = item.state;

                        // QUEUED items start downloading only when downloads are allowed and the
                        // track is downloadable and not a live stream.
                        if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                           // don't download streams
                           if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                              activity.audioCacheService.downloadAudio(trackItem.uri, false);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                              && (!playingPlaylist || !isCurrentTrack)) {
                           // A track showing PLAYING or STREAMING that is not the current track of
                           // this playlist is marked STOPPED.
                           activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                           repaint = true;
                        }
                     }

                     // Only tracks of the playlist the service is playing can be marked as
                     // playing, streaming or paused.
                     if (playingPlaylist && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                           }
                        } else {
                           // A current track that is neither playing nor paused is skipped,
                           // without a state change or redraw.
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }

                           activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                        }

                        repaint = true;
                     }
                  }
               }
            } else {
               // Without a player, only keep flags and DOWNLOADED entries are reconciled; nothing
               // is downloaded or stopped.
               int size = activity.playlist.size();

               for (int index = 0; index < size && !isCancelled(); ++index) {
                  AudioItem trackItem = activity.playlist.getItem(index);

                  if (trackItem != null) {
                     String trackUrl = trackItem.uri;

                     if (activity.audioCacheService.hasItem(trackUrl)) {
                        CacheItem item = activity.audioCacheService.getCacheItem(trackUrl);

                        // A kept item with a usable cached file needs no change and causes no
                        // redraw.
                        if (item.keep) {
                           if (wifiFound && activity.cachedFileExists(item.fileName)) {
                              continue;
                           }

                           activity.audioCacheService.setKeepFlag(trackUrl, false);
                        } else {
                           // Items in any state other than DOWNLOADED are left alone.
                           if (item.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if (wifiFound && activity.cachedFileExists(item.fileName)) {
                              activity.audioCacheService.setKeepFlag(trackUrl, true);
                           } else {
                              activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                           }
                        }

                        repaint = true;
                     }
                  }
               }
            }
         }

         return new Boolean(repaint);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean repaint = (Boolean) result;

         // A task cancelled after finishing its work does not touch the list.
         if (!isCancelled()) {
            if (repaint) {
               if (activity.recyclerView != null) {
                  RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
      }
   }
}
