/*
 * Keeps one in-memory AudioCacheMap of audio items keyed by URI, tied to a named cache file, and
 * coordinates helper services to fill and persist it: AudioCacheLoader reads cache files,
 * AudioCacheSaver writes them, FileDownloader fetches audio and AudioCacheUpdater records
 * downloads that belong to a file other than the current one. Requests come in as
 * AudioCache.action.* intents through onStartCommand or as direct calls on a bound instance. The
 * helpers report back through local broadcasts caught by four inner receivers, which update the
 * map, the pending-URI set and the active-download counter, then send AudioCache.broadcast.*
 * events. A static filename-to-map registry lets maps outlive a switch and be found again by name.
 * Comparing lastChangeTime with lastSaveTime decides whether a save is due; foreground mode is
 * entered for each started download and left when the counter falls back to zero, which also
 * triggers a save of unsaved changes.
 */
package frog.makcrit.mak.plekenture;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for accessing the audio cache and downloading audio files.
 * <br>
 * There are two ways for interacting with the audio cache.
 * <p>
 * One is by sending AudioCache.action.* intent actions to the service.
 * <p>
 * The other is binding to the service and calling its methods directly.
 */
public class AudioCacheService extends Service implements CacheSource {

    /** Cache of filename->AudioCacheMap. Used for avoiding reloading the same file again. */
    private static Map<String,AudioCacheMap> caches;

    /**
     * Set in onCreate; every broadcast this service sends or receives goes through this in-process
     * manager, so nothing here may broadcast or register before onCreate has run.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Gets every status change that statusCallback forwards, but only while it is non-null.
     */
    private CacheSource.Listener listener;

    /**
     * Turns FileDownloader reports into cache updates. An event is acted on when it was tagged
     * with the current cache file or its URI is already in the current map; each finishing event
     * (DOWNLOADED, CANCELLED, ERROR) also releases the URI's pending slot and lowers
     * activeDownloads when the download was counted.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started for the file now in use; a missing filename
            // makes it false, so only membership of the URI in the current map can still qualify
            // the event.
            boolean current = filename != null && filename.equals(currentFilename);

            if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                // Adding the URI to the pending set is what later lets a finishing event lower
                // activeDownloads; a URI already pending stays a single entry because it is a set.
                if (uri != null && uri.length() > 0 && (current || cache.contains(uri))) {
                    String path = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }

            if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    // Keep is set before the status so the file is retained once DOWNLOADED is
                    // reported; the status change also goes through statusCallback, which stamps
                    // lastChangeTime so the next saveIfChanged writes the map.
                    if (current || cache.contains(uri)) {
                        String path = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.TO_PATH");
                        cache.setKeep(uri, true);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay intent is sent before DOWNLOADED is broadcast; a cancelled
                        // PendingIntent is ignored so the rest of the bookkeeping still runs.
                        boolean autoplay = intent.getBooleanExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent p = intent.getParcelableExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT");
                            if (p != null) {
                                try {
                                    p.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Computed before the removal below, because isPending would return false
                        // once the URI has been removed.
                        boolean modifiesPending = current || isPending(uri);
                        // The set is dropped when it empties, so isPending must check for null and
                        // addPendingDownload recreates it on the next download.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);

                        // Example: two downloads started make activeDownloads 2; the first
                        // DOWNLOADED lowers it to 1 and the service stays in foreground; the
                        // second lowers it to 0, which saves unsaved changes and stops foreground,
                        // removing the notification. A URI that is neither current nor pending
                        // leaves the counter alone.
                        if (modifiesPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whenever the download was tagged with another cache file, even if its
                    // URI is also in the current map, so the file it belongs to still gets the
                    // result recorded.
                    if (!current) {
                        String path = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && uri.length() > 0 && path != null && path.length() > 0) {
                            // Let the updater record the download in the cache file it belongs to.
                            Intent actionIntent = new Intent("frog.makcrit.mak.plekenture.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All original extras are copied first, including any AUTOPLAY flag
                            // and intent, and the file, key and path are then set explicitly so
                            // they override copied values.
                            actionIntent.putExtras(intent.getExtras());
                            actionIntent.putExtra("frog.makcrit.mak.plekenture.extra.AUDIO_CACHE_FILENAME", filename);
                            actionIntent.putExtra("frog.makcrit.mak.plekenture.extra.KEY", uri);
                            actionIntent.putExtra("frog.makcrit.mak.plekenture.extra.PATH", path);
                            // The compat helper uses startForegroundService on API 26 and later
                            // and plain startService below it.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, actionIntent);
                        }
                    }
                }
            }

            // Progress only refreshes the notification; cache status is not touched here.
            if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || cache.contains(uri))) {
                    // Missing extras default to 0 bytes.
                    long progress = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("frog.makcrit.mak.plekenture.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.TO_PATH");
                    String filename2 = "";
                    if (path != null) {
                        // Only the last path segment is shown as the notification text; without a
                        // path the text is empty.
                        filename2 = fileNameOf(path);
                    }

                    // The builder is shared, so the text and progress set here stay on it until
                    // startDownload resets the text to empty.
                    NotificationCompat.Builder nb  = getNotificationBuilder()
                            .setContentText(filename2);

                    // Byte counts are narrowed to int for setProgress; sizes up to about 2 GB fit.
                    nb.setProgress((int) total, (int) progress, false);
                    Notification n = nb.build();

                    // Uses the same id as the foreground notification, so this replaces it rather
                    // than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }

            // A cancelled download is marked CANCELLED whenever the event qualifies, but the
            // counter is only lowered when the download was current or pending.
            if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || cache.contains(uri))) {
                    cache.setStatus(uri, CacheItem.CacheState.CANCELLED);

                    if (current || isPending(uri)) {

                        // This repeats the enclosing condition, so it is true here and the counter
                        // is lowered whenever this block runs.
                        boolean modifiesPending = current || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (modifiesPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Errors are marked on the item and always broadcast, either with the downloader's
            // message or as a generic error.
            if ("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || cache.contains(uri))) {
                    cache.setStatus(uri, CacheItem.CacheState.ERROR);

                    boolean sentBroadcast = false;
                    String errorMessage = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE");
                    // An empty message counts as none, so the generic error with an empty FILE
                    // extra is sent instead.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // If an error message is provided, broadcast it,
                        // otherwise let the code below send a generic error message
                        broadcastErrorFor(uri, errorMessage);
                        sentBroadcast = true;
                    }
                    if (!sentBroadcast) {
                        broadcastError();
                    }

                    // Only downloads that were current or pending release a foreground slot;
                    // others just get their status and error broadcast.
                    if (current || isPending(uri)) {

                        boolean modifiesPending = current || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (modifiesPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks a load started by preload, which
     * folds the file into the current map; without it the result belongs to a load of a selected
     * file and is only accepted for the name that is current or being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("frog.makcrit.mak.plekenture.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // mergeCache only reports success when a loaded map is registered under the
                    // name, so LOADED is broadcast and the change time stamped only in that case.
                    if (intent.getBooleanExtra("frog.makcrit.mak.plekenture.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A result for a file the service has since switched away from is dropped,
                        // and loadingFilename is left unchanged in that case.
                        if (filename.equals(currentFilename)) {
                            // switchTo looks up the map registered under the name and, if it
                            // differs from the current one, merges the current items into it. If
                            // no map is registered, loadingFilename still holds this name at this
                            // point, so the startLoader call inside switchTo returns without
                            // starting a second load.
                            switchTo(filename, true);
                        } else {
                            return;
                        }

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // Stamping the change time makes the loaded or merged map count as unsaved
                        // until the next save finishes.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Cleared only after switchTo, so a repeated load of the same file cannot
                        // start while the switch is in progress.
                        loadingFilename = "";
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
                // Events for any name other than the one being loaded are stale and are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
                if (intent.getBooleanExtra("frog.makcrit.mak.plekenture.extra.MERGE_AND_DELETE", false)) {
                    // Remember the missing file so that preload() doesn't try to load it again.
                    markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loadingFilename)) {
                    // For a normal load a missing file is reported as a generic error and the
                    // loading slot is freed.
                    broadcastError();
                    loadingFilename = "";
                }

            } else if ("frog.makcrit.mak.plekenture.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
                // Errors from preload loads are dropped without a broadcast; only the file being
                // loaded reports one.
                if (!intent.getBooleanExtra("frog.makcrit.mak.plekenture.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receiver for the broadcasts from AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Each outcome of a save (SAVED, CANCELLED, ERROR) that matches savingFilename frees the
         * saving slot and then starts loading queuedFilename, if one is set, so a load waits for
         * the save before it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("frog.makcrit.mak.plekenture.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Setting lastSaveTime to the save's start time makes hasChangedSinceSave()
                    // false until the next status change made after that save started.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // startLoader itself clears queuedFilename when the names match; clearing
                        // it again here covers the case where startLoader returned early because
                        // the file was already loading.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save also leaves lastSaveTime unchanged, so the next saveIfChanged
                    // retries.
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for the broadcasts from AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles results of the SET_DOWNLOADED requests sent by FileDownloaderReceiver for
         * downloads tagged with another cache file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("frog.makcrit.mak.plekenture.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The autoplay intent is fired before DOWNLOADED is broadcast.

                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.KEY");
                // Events without a key are ignored.
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent p = intent.getParcelableExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT");
                        if (p != null) {
                            try {
                                p.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Unlike the downloader receiver, only the pending set decides here; a URI
                    // whose slot was already released by the downloader's DOWNLOADED event only
                    // gets the broadcast below.
                    boolean modifiesPending = isPending(uri);
                    if (modifiesPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        // Same counter rule as for downloader events: the last running download
                        // saves unsaved changes and leaves foreground mode.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }

            } else if ("frog.makcrit.mak.plekenture.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // A cancelled or failed update only releases the URI's pending slot and
                    // foreground count; nothing is broadcast for it.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("frog.makcrit.mak.plekenture.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Created and registered in onCreate and unregistered and nulled in onDestroy; the null checks
     * in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The URIs of the downloads started or reported by the downloader that haven't finished yet.
     */
    private Set<String> pendingDownloads;
    /** The number of downloads for which the service is in foreground mode */
    private int activeDownloads;

    /**
     * Used to post progress updates under the foreground notification's id and, on API 26 and
     * later, to create the "audio_cache" channel.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and shared by startDownload and the progress
     * handler.
     */
    private NotificationCompat.Builder notificationBuilder;

    /** The cache currently used for accessing the audio files.
     * Changes whenever the cache is reloaded (due to switching files) or merged.
     */
    AudioCacheMap cache;

    /**
     * The name of the cache file currently being used.
     */
    private String currentFilename = "";

    /**
     * The name of the cache file to load once the current save has finished.
     */
    private String queuedFilename = "";

    /** The name of the cache file being saved, if any. */
    private String savingFilename;
    /** The name of the cache file being loaded, if any. */
    private String loadingFilename;

    /** The last time when the cache state was changed.
     * The cache should be saved whenever this is greater than lastSaveTime. */
    private long lastChangeTime;
    /**  The last time when the cache was saved. */
    private long lastSaveTime;
    /** The time when the save in progress was started. */
    private long saveStartTime;

    /**
     * Both times start at 0, so a fresh service with no status change reports no unsaved changes.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Example: "/a/b/c.mp3" gives "c.mp3"; a backslash is looked for only when no '/' exists, so
     * "x\y.ogg" gives "y.ogg"; a name without separators comes back unchanged and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }

        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }

        if (i >= 0) {
            path = path.substring(i+1);
        }

        return path;
    }

    /** Broadcasts the result of deleting a cached file. */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        // Called by the map after it deletes a cached file; a failure becomes an error broadcast
        // that names the path and carries the URI.
        @Override
        public final void onDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);

            } else {
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /** Records the change time and passes status changes on as broadcasts and to the listener. */
    private CacheSource.Listener statusCallback = new CacheSource.Listener() {
        // Attached to whichever map is current, so every status change marks the cache as unsaved,
        // is broadcast and reaches the listener.
        @Override
        public final void onStatusChanged(String data, CacheItem.CacheState newState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(data, newState);

            if (listener != null) {
                listener.onStatusChanged(data, newState);
            }
        }
    };

    /**
     * The map exists from construction so bound calls find a non-null cache; onCreate attaches
     * statusCallback to it.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(deleteCallback);
    }

    /**
     * Local broadcasts from this service carry CATEGORY_DEFAULT, the category its own receivers
     * filter on.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", fromUri);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", fromUri);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error: FILE is present but empty and no message or URI is sent.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as the generic error, but FILE names the file.
     */
    private void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Here the URI goes into FROM_URI rather than FILE, with the message alongside it.
     */
    final void broadcastErrorFor(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.ERROR_MESSAGE", message);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum constant name.
     */
    private void broadcastStatusChange(String file, CacheItem.CacheState newStatus) {
        Intent intent = new Intent();
        intent.setAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.STATUS", newStatus.name());
        intent.putExtra("frog.makcrit.mak.plekenture.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations; FILENAME carries the cache file name.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the URI and the path of the file that was removed.
     */
    final void broadcastDeleted(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", file);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("frog.makcrit.mak.plekenture.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If changes have been made to the cache that haven't been saved to the file yet, request
     * the service to save the changes in the background.
     * @param context Some context.
     * @param service The audio cache service, if available.
     */
    static void requestSave(Context context, AudioCacheService service) {
        // Without a context nothing can be saved or started, so the request is dropped.
        if (context == null) {
            return;
        }

        // A bound instance saves directly; otherwise a SAVE_CACHE intent with ONLY_IF_CHANGED
        // starts the service. A freshly created instance has lastChangeTime equal to lastSaveTime,
        // both 0, so that request saves nothing.
        if (service != null) {
            service.saveIfChanged();

        } else {
            // Request that the service, in case it isn't running,
            // saves the loaded cache if it has been modified.
            Intent cacheIntent = new Intent("frog.makcrit.mak.plekenture.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("frog.makcrit.mak.plekenture.extra.ONLY_IF_CHANGED", true);
            context.startService(cacheIntent);
        }
    }

    /**
     * Request the service to save the current cache if any modifications have been made to it
     */
    private void saveIfChanged() {
        // Saves under currentFilename; when no file is selected, startSaver returns at once
        // because the name is empty.
        if (hasChangedSinceSave()) {
            // only save if there have been changes since the last save
            long now = System.currentTimeMillis();
            saveCurrent(currentFilename);
        }
    }

    /**
     * Static, so registered maps are shared by every instance in the process and outlive a
     * destroyed service. A null map removes the entry, which also keeps nulls out of the
     * ConcurrentHashMap; an empty or null name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap newCache) {
        if (filename != null && filename.length() > 0) {

            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (newCache != null) {
                    caches.put(filename, newCache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Mode 0 is private mode; apply writes the flag in the background.
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", 0);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putBoolean("notfound_" + filename, true);
                spe.apply();
            }
        }
    }

    /**
     * A save of the file already being saved is skipped, which avoids two saves of the same file
     * running at once.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename)) {
            return;
        }

        Intent i = new Intent(this, AudioCacheSaver.class);

        // Register the cache under the filename before saving it.
        registerCache(filename, cache);

        i.putExtra("frog.makcrit.mak.plekenture.extra.FILENAME", filename);
        // The start time is taken before the saver starts; SAVED later copies it into
        // lastSaveTime, so changes made during the save stay unsaved.
        saveStartTime = System.currentTimeMillis();
        savingFilename = filename;
        android.support.v4.content.ContextCompat.startForegroundService(this, i);
    }

    /**
     * Makes the map registered under the filename current. With no registered map, isLoading keeps
     * the items gathered so far, otherwise an empty map is used; it is registered under the name
     * and the file is loaded. Example: on a fresh service selectFile("a") calls this with
     * isLoading true, registers the existing map under "a" and starts loading; when LOADED("a")
     * arrives the registered map is the same object, so nothing is merged.
     */
    private void switchTo(String filename, boolean isLoading) {
        final AudioCacheMap newCache = findCache(filename);

        if (newCache == null) {
            // Not loaded yet: keep the gathered items when isLoading, otherwise start with an
            // empty cache, and load the file.
            if (!isLoading || cache == null) {
                cache = new AudioCacheMap(deleteCallback);
            }
            // Callbacks must follow the map that becomes current, or its status changes would go
            // unsaved and unbroadcast.
            cache.statusCallback = statusCallback;
            registerCache(filename, cache);

            startLoader(filename);

        } else {
            // Cache has been loaded

            newCache.deleteCallback = deleteCallback;
            newCache.statusCallback = statusCallback;

            // Merging happens only while loading and only between distinct maps, so a map is never
            // merged into itself.
            if (isLoading && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }

            cache = newCache;
        }
        // Set in both branches, after the map change, so receivers comparing against
        // currentFilename see the new name.
        currentFilename = filename;
    }

    /**
     * Returns null for an empty or null name, when nothing has been registered yet, or when the
     * name has no entry.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Merges the current cache into the loaded cache of the given file, makes that cache the
     * current one and deletes the file.
     * @param filename Name of the audio cache file.
     * @return true if a loaded cache was found for the file.
     */
    private boolean mergeCache(String filename) {
        // Merging the current file into itself is refused, as is an empty name.
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
            return false;
        }

        AudioCacheMap otherCache = findCache(filename);

        if (otherCache != null) {

            if (otherCache != null) {

                otherCache.deleteCallback = deleteCallback;
                otherCache.statusCallback = statusCallback;

                // The current items are merged into the loaded map, which then replaces the
                // current one, and it is registered under the current file name so later saves of
                // that file write the merged items.
                if (otherCache != cache) {
                    if (cache != null) {
                        otherCache.mergeFrom(cache);
                    }
                }

                cache = otherCache;

                registerCache(currentFilename, cache);
            }

            // Delete the merged file.
            File filePath = getFileStreamPath(filename);
            String filePathStr = filePath.getAbsolutePath();
            if (filePath.exists()) {
                // The deletion result is not acted on; the not-found mark below is written
                // regardless.
                FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                    @Override
                    public void onDeleted(boolean success) {

                    }
                });
                deleter.execute(filePathStr);
            }

            // Marking the name as not found and dropping its registry entry keeps preload from
            // loading the merged file again.
            markNotFound(this, filename);
            caches.remove(filename);

            return true;
        }
        return false;
    }

    /**
     * Loads another cache file with MERGE_AND_DELETE so that its items are merged into the current
     * map and the file is deleted; the current file and files marked not found are skipped.
     */
    public final void preload(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sp = getSharedPreferences("AudioCacheService", 0);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
        }
        if (notFound) {
            // Don't load a file that was previously found to be missing.
            return;
        }

        if (!filename.equals(currentFilename)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("frog.makcrit.mak.plekenture.extra.FILENAME", filename);
            i.putExtra("frog.makcrit.mak.plekenture.extra.MERGE_AND_DELETE", true);
            startService(i);
        }
    }

    /**
     * Switches to the cache stored in the given file.
     * <br>
     * If another file is in use, its cache is registered and saved first.
     * @param filename The filename of the file which should contain the persistent cache.
     */
    public final void selectFile(String filename) {
        // Flow: the same file does nothing; when no file has been chosen yet the current items are
        // adopted for the new file; otherwise the old map stays registered under its name, is
        // saved without checking for changes, and an empty map or the one already registered for
        // the new name takes its place.
        if (filename.length() <= 0) {
            // no filename was given
            return;
        }

        if (cache != null) {
            if (filename.equals(currentFilename)) {
                // avoid loading the same file again
                return;
            }

            if (currentFilename == null || currentFilename.length() <= 0) {
                // The items gathered before any file was chosen are kept and merged with the
                // file's contents once it loads.
                switchTo(filename, true);
                return;
            }

            // Keeping the old map registered lets the saver find it after the switch and lets a
            // later switch back reuse it without loading.
            registerCache(currentFilename, cache);

            saveCurrent(currentFilename);
        }
        switchTo(filename, false);
    }

    /**
     * Load the cache data from the relevant file
     */
    final void startLoader(String filename) {
        // A load of the file already being loaded is ignored; loadingFilename is set so the loader
        // receiver accepts results for this name only.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("frog.makcrit.mak.plekenture.extra.FILENAME", filename);
        this.loadingFilename = filename;
        startService(i);

        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Save the current cache to the given file.
     */
    private void saveCurrent(String filename) {
        startSaver(filename, cache);
    }

    /**
     * -1 means there is no map to ask.
     */
    @Override
    public final int getProgress(String uri) {
        if (cache != null) {
            return cache.getProgress(uri);
        }
        return -1;
    }

    /**
     * The set is created on demand because finishing events drop it once it empties.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * False for a null URI and while no download is pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Asks the downloader to cancel the download of the given URI if it is queued or downloading.
     */
    public final void cancelDownload(String uri) {
        // Only items in QUEUED or DOWNLOADING state get a cancel request; the outcome arrives as a
        // CANCELLED broadcast handled by FileDownloaderReceiver.
        if (cache == null || uri == null || uri.length() <= 0) return;

        boolean stopDownloadIfAny = false;
        CacheItem.CacheState status = cache.getStatus(uri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            stopDownloadIfAny = true;
        }
        if (!stopDownloadIfAny) {
            return;
        }

        // Stop downloading the file
        Intent i = new Intent("frog.makcrit.mak.plekenture.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        i.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", uri);
        // The request is tagged with the current cache file and the time it was sent.
        i.putExtra("frog.makcrit.mak.plekenture.extra.TIMESTAMP", System.currentTimeMillis());
        i.putExtra("frog.makcrit.mak.plekenture.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(i);
    }

    /**
     * Starts a download without replacing an existing file and without an autoplay intent.
     */
    public final boolean downloadAudio(String uri, boolean autoPlay) {
        return startDownload(uri, false, autoPlay, null);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists (status
     * READY and an ALREADY_IN_CACHE broadcast), or when a download was started; false without a
     * map, with an empty URI or when NetworkUtils disallows downloads. A cached item whose file is
     * missing is downloaded again.
     */
    public final boolean startDownload(String uri, boolean deletePrevious, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(uri)) {
            return true;
        }

        // The notification is built first so it is ready for startForeground; its text is reset
        // because progress updates leave a file name on the shared builder.
        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cache != null && uri != null && uri.length() > 0) {

                if (!deletePrevious && cache.isCached(uri)) {
                    // Doesn't download again if the file is already cached
                    String filename = cache.getPath(uri);
                    boolean exists = new File(filename).exists();
                    if (exists) {
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("frog.makcrit.mak.plekenture.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", uri);
                        intent.putExtra("frog.makcrit.mak.plekenture.extra.TO_PATH", filename);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }

                if (NetworkUtils.isDownloadAllowed()) {
                    // The counter rises only for a download that is started; its end lowers it.
                    ++activeDownloads;
                    // The foreground notification uses the same id as the progress updates, which
                    // then replace it.
                    startForeground(R.id.audio_download_notification, n);

                    cache.setStatus(uri, CacheItem.CacheState.QUEUED);

                    // Make sure that the audio directory exists.
                    File dir = new File(cache.getDirectory());
                    dir.mkdirs();

                    // The destination path is assigned before the intent reads it back with
                    // getPath.
                    cache.setPath(uri, cache.newPath(uri));

                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("frog.makcrit.mak.plekenture.extra.FROM_URI", uri);
                    i.putExtra("frog.makcrit.mak.plekenture.extra.TO_PATH", cache.getPath(uri));
                    i.putExtra("frog.makcrit.mak.plekenture.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", autoPlay);
                    i.putExtra("frog.makcrit.mak.plekenture.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    i.putExtra("frog.makcrit.mak.plekenture.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        i.putExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }

                    // The downloader is asked not to overwrite and to reject text/html responses.
                    i.putExtra("frog.makcrit.mak.plekenture.extra.OVERWRITE", false);
                    ArrayList<String> mimeSkip = new ArrayList<>();
                    mimeSkip.add("text/html");
                    i.putStringArrayListExtra("frog.makcrit.mak.plekenture.extra.UNACCEPTABLE_MIME_TYPES", mimeSkip);

                    startService(i);
                    // The URI becomes pending once the request is sent; the downloader's
                    // DOWNLOADING event adds it again without effect.
                    addPendingDownload(uri);
                    return true;
                }
        }
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The "audio_cache" channel is created in onCreate on API 26 and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        // NONE is reported when there is no map.
        if (cache != null) {
            return cache.getStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Also requires NetworkUtils to allow downloads. With an existing file, deletion runs
     * asynchronously and the status and keep flag change only on success; with a recorded path but
     * no file they change at once. True means the request was handled, not that a file was
     * deleted.
     */
    public final boolean deleteCached(String uri) {
        if (cache != null && uri != null && uri.length() > 0 && NetworkUtils.isDownloadAllowed() && cache.isCached(uri)) {
            final String filename = cache.getPath(uri);
            if (filename != null && filename.length() > 0) {
                boolean exists = new File(filename).exists();
                if (exists) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cache.setKeep(uri, false);
                                cache.setStatus(uri, CacheItem.CacheState.READY);

                                broadcastDeleted(uri, filename);

                            } else {
                                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    });
                    deleter.execute(filename);
                    return true;
                }
                cache.setKeep(uri, false);
                cache.setStatus(uri, CacheItem.CacheState.READY);
            }
            // An item with an empty path is accepted without any change.
            return true;
        }
        return false;
    }

    public final void setProgress(String uri, int status) {
        if (cache != null) {
            cache.setProgress(uri, status);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setProgressStatus(String uri, int progressBytes, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressStatus(uri, progressBytes, status);
        }
    }

    /**
     * An empty item is returned instead of null when there is no map.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    /**
     * An empty string, not null, is returned when there is no map.
     */
    public final String getCachePath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    /**
     * Clearing the flag lets the map treat the file as removable.
     */
    public final void setKeepFlag(String uri, boolean keepFile) {
        if (cache != null) {
            cache.setKeep(uri, keepFile);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, which lets clients call the public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on API 26 and later; low importance, no badge, lights or vibration,
        // and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is replaced so this service never writes into it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        // Status changes become broadcasts and save triggers only once this callback is attached.
        cache.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter ifil = new IntentFilter();
            ifil.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.DOWNLOADED");
            ifil.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.DOWNLOADING");
            ifil.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.PROGRESS");
            ifil.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.CANCELLED");
            ifil.addAction("frog.makcrit.mak.plekenture.FileDownloader.broadcast.ERROR");

            ifil.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, ifil);
            }
        }

        if (saverReceiver == null) {
            IntentFilter ifil = new IntentFilter();
            ifil.addAction("frog.makcrit.mak.plekenture.AudioCacheSaver.broadcast.SAVED");
            ifil.addAction("frog.makcrit.mak.plekenture.AudioCacheSaver.broadcast.CANCELLED");
            ifil.addAction("frog.makcrit.mak.plekenture.AudioCacheSaver.broadcast.ERROR");
            ifil.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, ifil);
                // Starts with no save in progress, so any SAVED event is ignored until startSaver
                // sets the name.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter ifil = new IntentFilter();
            ifil.addAction("frog.makcrit.mak.plekenture.AudioCacheLoader.broadcast.LOADED");
            ifil.addAction("frog.makcrit.mak.plekenture.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            ifil.addAction("frog.makcrit.mak.plekenture.AudioCacheLoader.broadcast.CANCELLED");
            ifil.addAction("frog.makcrit.mak.plekenture.AudioCacheLoader.broadcast.ERROR");
            ifil.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, ifil);
                // Starts with no load in progress, so loader results are ignored until startLoader
                // sets the name.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter ifil = new IntentFilter();
            ifil.addAction("frog.makcrit.mak.plekenture.AudioCacheUpdater.broadcast.SAVED");
            ifil.addAction("frog.makcrit.mak.plekenture.AudioCacheUpdater.broadcast.CANCELLED");
            ifil.addAction("frog.makcrit.mak.plekenture.AudioCacheUpdater.broadcast.ERROR");
            ifil.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, ifil);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not restart the service with a null intent, so
        // the intent and its action are assumed present.
        String action = intent.getAction();

        // Only starts the service or keeps it running; nothing else happens.
        if (action.equals("frog.makcrit.mak.plekenture.AudioCache.action.START")) {

        } else if (action.equals("frog.makcrit.mak.plekenture.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
            // Without a name the current file is used; if none is selected the name stays empty
            // and startSaver ignores the request.
            if (filename == null || filename.length() == 0) {
                // Fall back to the current file.
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // Used by requestSave: the save runs only when lastChangeTime is later than
            // lastSaveTime; without the flag the file is saved regardless.
            if (intent.getBooleanExtra("frog.makcrit.mak.plekenture.extra.ONLY_IF_CHANGED", false)) {
                if (hasChangedSinceSave()) {
                    saveCurrent(filename);
                }

            } else {
                saveCurrent(filename);
            }

        } else if (action.equals("frog.makcrit.mak.plekenture.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // Loads without switching; the LOADED handler only applies the result when this name
            // is the current file.
            startLoader(filename);

        } else if (action.equals("frog.makcrit.mak.plekenture.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("frog.makcrit.mak.plekenture.AudioCache.action.DOWNLOAD")) {

            String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
            boolean deletePrevious = intent.getBooleanExtra("frog.makcrit.mak.plekenture.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("frog.makcrit.mak.plekenture.extra.AUTOPLAY_INTENT");
            // A missing AUTOPLAY_INTENT extra comes through as null, and startDownload then starts
            // the download without one.
            startDownload(uri, deletePrevious, autoplay, pendingIntent);

        } else if (action.equals("frog.makcrit.mak.plekenture.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FROM_URI");
            // The deletion outcome is reported through DELETED or ERROR broadcasts.
            deleteCached(uri);

        }
        // After being killed, the service is not restarted until a new intent arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * This is called when the overall system is running low in memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * This is called if the service is currently running and the user has removed
     * a task that comes from the service's application.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no late helper broadcast changes state during teardown,
        // and the in-progress names are cleared with them.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before the callbacks are detached, so the save still sees the current file and map.
        saveIfChanged();


        // The map may stay in the static registry after this service is gone, so its callbacks are
        // detached to stop it calling into a destroyed instance.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }
}
