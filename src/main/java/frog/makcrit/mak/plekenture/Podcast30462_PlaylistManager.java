/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent's action string, and reports the results as local broadcasts.
 * Progress is kept as a PlaylistStatus that setStatus stores both in a field and in private shared
 * preferences. Because of that, readStatus, isLoading, isExpanding and isSaving can query it from
 * other components through a ContextWrapper alone. The loaded or expanded playlist lives in a
 * static field shared by all instances, and an expand works on whatever that field holds, so a
 * load or setCurrentPlaylist must come first. A CANCEL intent is caught in onStartCommand on the
 * main thread, which flags the running loader or expander and stops the service.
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

import static frog.makcrit.mak.plekenture.PlaylistStatus.CANCELLED_EXPANDING;
import static frog.makcrit.mak.plekenture.PlaylistStatus.CANCELLED_LOADING;
import static frog.makcrit.mak.plekenture.PlaylistStatus.ERROR_EXPANDING;
import static frog.makcrit.mak.plekenture.PlaylistStatus.ERROR_LOADING;
import static frog.makcrit.mak.plekenture.PlaylistStatus.ERROR_SAVING;
import static frog.makcrit.mak.plekenture.PlaylistStatus.EXPANDED;
import static frog.makcrit.mak.plekenture.PlaylistStatus.EXPANDING;
import static frog.makcrit.mak.plekenture.PlaylistStatus.FRESH;
import static frog.makcrit.mak.plekenture.PlaylistStatus.LOADING;
import static frog.makcrit.mak.plekenture.PlaylistStatus.NOT_FOUND;
import static frog.makcrit.mak.plekenture.PlaylistStatus.SAVED;
import static frog.makcrit.mak.plekenture.PlaylistStatus.SAVING;
import static frog.makcrit.mak.plekenture.PlaylistStatus.STALE;
import static frog.makcrit.mak.plekenture.PlaylistStatus.UNKNOWN;

public class Podcast30462_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and reachable through setCurrentPlaylist and getCurrentPlaylist. A
     * successful load or expand replaces it, and EXPAND and SAVE both read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile. Each load or save replaces the loader, and each expand replaces the
     * expander.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and never cleared. Later LOAD intents handled by the same instance
     * therefore end with CANCELLED_LOADING, and later EXPAND intents skip the expansion.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate and used for every broadcast, so receivers must register with the same
     * LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds a LOAD intent with a max age of 0, which makes loadPlaylist skip the staleness check.
     * Without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Podcast30462_PlaylistManager.class);
        result.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Reads the status that setStatus committed to the same preferences file, returning UNKNOWN
     * when none was ever stored. A stored name that matches no PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctxtWrpr) {
        PlaylistStatus result = UNKNOWN;

        final SharedPreferences sharedPref = ctxtWrpr.getSharedPreferences(
                "frog.makcrit.mak.plekenture.Podcast30462.PlaylistManager", Context.MODE_PRIVATE
        );
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                result = PlaylistStatus.valueOf(
                        sharedPref.getString("STATUS", UNKNOWN.name())
                );
            }
        }
        return result;
    }

    /**
     * In-memory copy of the status; setStatus also writes it to shared preferences, where
     * readStatus reads it.
     */
    private volatile PlaylistStatus status = UNKNOWN;


    // Prefix of the actions and broadcasts handled by this service
    public static String getActionPrefix() {
        return "frog.makcrit.mak.plekenture.Podcast30462.PlaylistManager.";
    }

    public Podcast30462_PlaylistManager() {
        super("Podcast30462_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist read from filename, or null when the load was cancelled, failed, not
     * found or stale. It sets statuses along the way but broadcasts nothing; the caller does that.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stored in the field so a CANCEL on the main thread can mark this loader. The local pll
        // keeps a stable reference even if the field is replaced.
        playlistLoader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader pll = playlistLoader;
        Playlist result = null;

        if (pll != null) {
            try {
                final long startTimeMillis = System.currentTimeMillis();
                pll.load(this, filename);
                // A cancelled or failed load leaves result null and the status at whatever the
                // caller set, which is LOADING when called from onHandleIntent.
                if (!pll.isCancelled() && !pll.hasFailed()) {
                    // Age runs from the loader's timestamp to the start of this load. With the
                    // one-day default of 86,400,000 ms and a timestamp 90,000,000 ms before start,
                    // the age is over the limit, so the result is STALE. A timestamp after start
                    // gives a negative age, also STALE, and a maxAgeMillis of 0 or less disables
                    // the check.
                    final long ageMillis = startTimeMillis - pll.timestamp;
                    if (
                            (maxAgeMillis > 0) && (
                                    (ageMillis < 0) || (ageMillis > maxAgeMillis)
                            )
                    ) {
                        setStatus(STALE);
                        return null;
                    }
                    result = pll.getPlaylist(this);
                    setStatus(FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (final FileNotFoundException fnf) {
                setStatus(NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes toSave to toFilename through a PlaylistLoader that wraps it. A null playlist or a
     * null or empty filename is rejected as ERROR_SAVING with an error broadcast. Success is
     * announced with PLAYLIST_SAVED carrying the filename.
     */
    private void savePlaylist(final Playlist toSave, final String toFilename) {
        if (toSave == null || (toFilename == null || "".equals(toFilename))) {
            setStatus(ERROR_SAVING);
            broadcastError(toFilename, null);
            return;
        }
        setStatus(SAVING);
        // Kept in the field so onDestroy can see it. onDestroy leaves the loader unmarked while
        // the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(toSave);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, toFilename);
            setStatus(SAVED);

            final Intent saved = new Intent();
                saved.setAction(
                        getActionPrefix() + "broadcast.PLAYLIST_SAVED"
                );
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(
                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",
                        toFilename
                );
            localBroadcastManager.sendBroadcast(saved);

        } catch (final IOException ioe1) {
            ioe1.printStackTrace();
            // Status is set before broadcastError because the broadcast carries the current
            // status.
            setStatus(ERROR_SAVING);
            broadcastError(toFilename, null);
        }
    }

    /**
     * Persisted with commit, which writes synchronously, so readStatus in other components sees
     * the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences sharedPref = getSharedPreferences(
                "frog.makcrit.mak.plekenture.Podcast30462.PlaylistManager", Context.MODE_PRIVATE
        );
        if (sharedPref != null) {
            SharedPreferences.Editor prefEditor = sharedPref.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", newStatus.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast whose STATUS extra is the status field at this moment, so callers
     * must call setStatus first. The filename and playlist ID extras are added only when they are
     * non-null.
     */
    private void broadcastError(final String inFilename, final String forPlaylistId) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(
                "frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name()
        );
        if (inFilename != null) {
            statusIntent.putExtra(
                    "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", inFilename
            );
        }
        if (forPlaylistId != null) {
            statusIntent.putExtra(
                    "frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID", forPlaylistId
            );
        }

        localBroadcastManager.sendBroadcast(statusIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(
            final ContextWrapper contextWrapper
    ) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    /**
     * Reads the persisted status, so it works from any component; EXPANDING counts as loading as
     * well.
     */
    static boolean isLoading(
            final ContextWrapper contextWrapper
    ) {
        final PlaylistStatus status_ = readStatus(contextWrapper);
        return status_ == LOADING || status_ == EXPANDING;
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(
            final ContextWrapper contextWrapper
    ) {
        final PlaylistStatus status_ = readStatus(contextWrapper);
        return status_ == SAVING || status_ == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast path uses this field.
        // onCreate runs before onStartCommand delivers the first intent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still loading or saving is marked CANCELLED unless the status is SAVING, and a
        // pending or running expander is cancelled, before super.onDestroy runs.
        if (status != SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isSaving() || playlistLoader.isLoading()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (
                (getActionPrefix() + "action.LOAD").equals(action)
            ) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(
                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME"
                );
                // defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(
                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L
                );
                // Status goes from LOADING to ERROR_LOADING, and the error broadcast omits the
                // filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                //LOAD
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked only after the load returns, using the flag, the loader
                // or an expander left from an earlier EXPAND. It wins over a playlist that did
                // load, so the current playlist is not replaced.
                if (cancelled
                        || (
                        playlistLoader != null
                                && playlistLoader.isCancelled()
                        )
                        || (
                        playlistExpander != null
                                && playlistExpander.isCancelled()
                )
                ) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the loader failed without an exception.
                if (playlist == null) {
                    final Intent statusIntent = new Intent();
                    statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.STATUS", status.name());
                    statusIntent.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(statusIntent);
                    return;
                }
                if (playlist != null) {

                    final Intent loaded = new Intent();
                    loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;

                    loaded.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME",
                            filename);
                    loaded.putExtra("frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    localBroadcastManager.sendBroadcast(loaded);
                }
            }
            else if (
                    (getActionPrefix() + "action.EXPAND").equals(action)
            ) {
                setStatus(EXPANDING);
                // Captured once, so a later change to the static field does not affect this
                // expansion.
                final Playlist basedOn = currentPlaylist;
                if (basedOn == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String basedOnId = basedOn.id;
                // Resource IDs of the four string arrays holding the tracks to add; each defaults
                // to 0 when its extra is absent.
                final int filesResId = intent.getIntExtra(
                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILES_RES_ID", 0
                );
                final int titlesResId = intent.getIntExtra(
                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.TITLES_RES_ID", 0
                );
                final int descriptionsResId = intent.getIntExtra(
                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
                );
                final int trackTypesResId = intent.getIntExtra(
                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
                );
                final String basedOnFile = intent.getStringExtra(
                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME"
                );
                // A null filename passes the empty-string test, so a save is then attempted and
                // ends as ERROR_SAVING inside savePlaylist.
                final boolean saveAfterExpanding = (
                        (!"".equals(basedOnFile)) &&
                        intent.getBooleanExtra(
                                "frog.makcrit.mak.plekenture.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false
                        )
                );

                //EXPAND
                final Playlist expanded;
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, basedOn.id);
                    expanded = null;
                } else {
                    if (basedOn != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new expander takes the base playlist's id and name, copies its
                            // author, link, description, owner class and image URL, then expands
                            // with the four arrays and builds the result.
                            playlistExpander = new Playlist.PlaylistExpander(basedOn.id, basedOn.name);
                            if (playlistExpander != null) {
                                final String[] filenamesToAdd = resources.getStringArray(filesResId);
                                final String[] titlesToAdd = resources.getStringArray(titlesResId);
                                final String[] descriptionsToAdd = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesToAdd = resources.getStringArray(trackTypesResId);

                                playlistExpander.author = basedOn.author;
                                playlistExpander.link = basedOn.link;
                                playlistExpander.description = basedOn.description;
                                playlistExpander.ownerClassName = basedOn.ownerClassName;
                                playlistExpander.imageUrl = basedOn.imageUrl;
                                expanded = playlistExpander.expand(
                                        filenamesToAdd, titlesToAdd, descriptionsToAdd, trackTypesToAdd
                                ).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                }
                // A CANCEL that reached the expander during the expansion is reported as
                // CANCELLED_EXPANDING, and nothing is stored or saved.
                if (
                        playlistExpander != null
                        && playlistExpander.isCancelled()
                ) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, basedOn.id);
                    return;
                }
                if (expanded == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, basedOnId);
                    return;
                }
                if (expanded != null) {
                    setStatus(EXPANDED);
                    AudioService.onPlaylistExpanded(basedOn);
                }

                if (expanded != null) {
                    final Intent expandedInIntent = new Intent();
                    expandedInIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedInIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the current one before the broadcast, and
                    // savePlaylist later writes this same object.
                    currentPlaylist = expanded;

                    expandedInIntent.putExtra(
                            "frog.makcrit.mak.plekenture.PlaylistManager.extra.PLAYLIST_ID",
                            expanded.id
                    );

                    localBroadcastManager.sendBroadcast(expandedInIntent);
                }

                // The save reuses the EXPAND intent's FILENAME extra as its target, and its SAVING
                // and SAVED statuses overwrite EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, basedOnFile);
                }
            }
            else if (
                    (getActionPrefix() + "action.SAVE").equals(action)
            ) {
                // Saves whatever playlist is current when this intent is handled, so a SAVE queued
                // after a LOAD or EXPAND writes their result. A null current playlist ends as
                // ERROR_SAVING.
                setStatus(SAVING);
                final String toFilename = intent.getStringExtra(
                        "frog.makcrit.mak.plekenture.PlaylistManager.extra.FILENAME"
                );
                savePlaylist(
                        Podcast30462_PlaylistManager.getCurrentPlaylist(),
                        toFilename
                );
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (
                (getActionPrefix() + "action.CANCEL")
                .equals(intent.getAction())
            ) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
