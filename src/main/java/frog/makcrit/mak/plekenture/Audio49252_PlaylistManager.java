/*
 * Runs playlist work one request at a time on a background worker queue. Each queued intent's
 * action selects one of three jobs: loading a playlist from a file, expanding the in-memory
 * playlist with tracks from string-array resources, or saving it to a file. Every step writes a
 * PlaylistStatus to shared preferences, so static helpers such as readStatus, isLoading and
 * isSaving can report progress to callers that hold no service instance. The result lives in a
 * static field read through getCurrentPlaylist, so EXPAND and SAVE need an earlier successful LOAD
 * or setCurrentPlaylist. Results reach clients as local broadcasts, and a CANCEL intent is acted
 * on at once in onStartCommand, ahead of the queued work.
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
 * Асинхронно загружает плейлист и выполняет с ним различные другие операции. Используется также,
 * чтобы узнать текущее состояние плейлиста (например, загружен или нет).
 */
public class Audio49252_PlaylistManager extends IntentService {
    /**
     * Serves as the shared-preferences file name for the status and as the prefix of every action
     * and broadcast action. The EXTRA_ keys use a different prefix, so they cannot be matched with
     * getActionPrefix.
     */
    private final static String packageName = "frog.makcrit.mak.plekenture.Audio49252.PlaylistManager";

        /**
     * Возвращает префикс ключей действий.
     * @return префикс для ключей действий.
     */
    public static String getActionPrefix() {
        // The trailing dot lets clients build broadcast actions, e.g. getActionPrefix() +
        // "broadcast.ERROR" equals the action sent by broadcastError.
        return packageName + ".";
    }

    /**
     * Действие намерения для загрузки плейлиста в фоновом режиме.
     * Вызов startService(Intent service) с этой константой выполнит загрузку плейлиста.
     */
    public static final String ACTION_LOAD = packageName + ".action.LOAD";

        /**
     * Действие намерения для развёртывания плейлиста в фоновом режиме.
     * Вызов startService(Intent service) с этой константой расширит предварительно загруженный
     * плейлист.
     */
    public static final String ACTION_EXPAND = packageName + ".action.EXPAND";

        /**
     * Действие намерения для сохранения плейлиста в фоновом режиме.
     * Вызов startService(Intent service) с этой константой сохранит загруженный
     * плейлист.
     */
    public static final String ACTION_SAVE = packageName + ".action.SAVE";

        /**
     * Действие намерения для отмены загрузки или развёртывания плейлиста.
     */
    public static final String ACTION_CANCEL = packageName + ".action.CANCEL";

    /**
     * Дополнительное намерение для имени файла.
     */
    public static final String EXTRA_FILENAME = "frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.FILENAME";

    /**
     * Дополнительное намерение для Long (long), чтобы решить, сколько времени нужно
     * чтобы файл с плейлистом стал слишком старым, чтобы его можно было использовать.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Дополнительное намерение для идентификационного ресурса с массивом имён аудио-файлов, добавляемых
     * при вызове ACTION_EXPAND с помощью startService(Intent service).
     */
    public static final String EXTRA_FILES_RES_ID = "frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.FILES_RES_ID";

    /**
     * Дополнительное намерение для идентификационного ресурса с массивом заголовков аудио-файлов, добавляемых
     * при вызове ACTION_EXPAND с помощью startService(Intent service).
     */
    public static final String EXTRA_TITLES_RES_ID = "frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Дополнительное намерение для идентификационного ресурса с массивом описаний аудио-файлов, добавляемых
     * при вызове ACTION_EXPAND с помощью startService(Intent service).
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Дополнительное намерение для идентификационного ресурса с массивом типов аудио-файлов, добавляемых
     * при вызове ACTION_EXPAND с помощью startService(Intent service).
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean extra for ACTION_EXPAND; when true and EXTRA_FILENAME is not empty, the expanded
     * playlist is written to that file right after the PLAYLIST_EXPANDED broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the PlaylistStatus name on ERROR and PLAYLIST_NOT_LOADED broadcasts; receivers can
     * turn it back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.STATUS";

    /**
     * Carries the playlist id on PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts, and on ERROR
     * broadcasts when an id is known.
     */
    protected static final String EXTRA_PLAYLIST_ID = "frog.makcrit.mak.plekenture" + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile; each load or save replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    
    /**
     * The last status set by this instance; onDestroy checks it to leave a running save alone, and
     * broadcastError reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives one service run: IntentService stops itself once its queue is empty,
     * yet EXPAND and SAVE in a later run still find the playlist loaded earlier.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set by a CANCEL in onStartCommand and never cleared, so it holds for every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate, which the framework calls before any intent is handled, so every
     * broadcast below can rely on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio49252_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio49252_PlaylistManager");
    }


    /**
     * Создаёт намерение для загрузки плейлиста без ограничения по возрасту файла.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The zero max age turns off the staleness check in loadPlaylist, whereas a LOAD intent
        // without this extra gets the one-day default.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio49252_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return loadIntent;
    }

    /**
     * Загружает указанный плейлист.
     * @param maxAgeMillisecs файл не должен быть старше этого.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before loading starts, so the age is measured from the moment
                // the request began.
                long thenMills = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or failed load leaves playlist null and sets no status here;
                // onHandleIntent decides what to report.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = thenMills - loader.timestamp;

                    // Zero or a negative max age skips the check. With a max age of 86,400,000 ms
                    // and an age of 90,000,000 ms the status becomes STALE and null is returned; a
                    // negative age, meaning a timestamp later than now, is stale too.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Передаёт загруженный плейлист в AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND and other I/O errors give ERROR_LOADING; either
                // way null is returned, and unless the load was cancelled onHandleIntent
                // broadcasts PLAYLIST_NOT_LOADED with this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Получает текущее состояние плейлиста.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when no status was ever stored; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(packageName, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Возвращает загруженный плейлист.
     */
    static Playlist getCurrentPlaylist() {
        // One value shared by all callers and service instances in the process; it is null until a
        // load succeeds or setCurrentPlaylist is called, and a successful EXPAND replaces it.
        return loadedPlaylist;
    }

    /**
     * Installs a playlist that later EXPAND or SAVE intents act on, without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        Audio49252_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }


    /**
     * Сохраняет плейлист
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input fails at once with status ERROR_SAVING and an ERROR broadcast, which
        // carries the filename only if it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The loader does the writing; keeping it in the field lets onStartCommand mark it
        // cancelled while it runs.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent saved = new Intent();
                saved.setAction(packageName + ".broadcast.PLAYLIST_SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, filename);
                // PLAYLIST_SAVED with the filename goes out only after save returned without an
                // IOException.
                localBroadcastManager.sendBroadcast(saved);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Проверяет, расширяется ли плейлист в данный момент.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Проверяет, загружается или расширяется ли плейлист в настоящий момент.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so both checks are true
        // while an expansion runs.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Проверяет, сохраняется или расширяется ли плейлист в настоящий момент.
     */
    static boolean isSaving(ContextWrapper contextWrapper)  {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Устанавливает текущий статус, и записывает его в SharedPreferences для впоследствии
     * использования.
     */
    private void setStatus(PlaylistStatus status) {
        // The status is kept both in this instance and in shared preferences; commit writes
        // synchronously, so the stored value is updated before setStatus returns.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(packageName, Context
            .MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is spared when the status is SAVING; otherwise a loader that is still loading
        // or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            // Only an expander that is running or pending is cancelled.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Работает лишь с определёнными сообщениями Action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
                /* Without an intent there is nothing to do. */
        }
        else {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are checked, so isLoading is true for the
                // whole request, including an early failure.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
                    // По умолчанию, 1000 миллисекунды * 60 секунды * 60 минуты * 24 часы =
                    // 86,400,000 мсек == 1 дней.
                Playlist playlist = null;

                // A missing or empty filename fails without creating a loader: status
                // ERROR_LOADING and an ERROR broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over any result: even a playlist that did load is not made
                    // current, and the client gets an ERROR with status CANCELLED_LOADING. Because
                    // the cancelled flag is never cleared, every later LOAD in this instance also
                    // ends here.
                    if (cancelled || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                            if (playlist != null) {
                                if (playlist != null) {
                                    // The playlist becomes current before PLAYLIST_LOADED is sent,
                                    // so a receiver calling getCurrentPlaylist sees it.
                                    Intent loaded = new Intent();
                                    loaded.setAction(packageName + ".broadcast.PLAYLIST_LOADED");
                                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                    loadedPlaylist = playlist;
                                    loaded.putExtra(EXTRA_FILENAME, filename);
                                    loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    localBroadcastManager.sendBroadcast(loaded);
                                }
                            }
                            else {
                                // Плейлист не был успешно загружен, сообщаем UI,
                                // чтобы он мог это обработать.
                                Intent notLoaded = new Intent();
                                notLoaded.setAction(packageName + ".broadcast.PLAYLIST_NOT_LOADED");
                                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status names the reason, e.g. STALE or NOT_FOUND as set in
                                // loadPlaylist.
                                notLoaded.putExtra(EXTRA_STATUS, status.name());
                                notLoaded.putExtra(EXTRA_FILENAME, filename);
                                localBroadcastManager.sendBroadcast(notLoaded);
                            }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static current playlist; without one it fails with
                // ERROR_EXPANDING and an ERROR broadcast that carries neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when missing; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four must
                    // be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and is skipped for an empty filename; a
                    // null filename passes this test and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point stops the work before any resource
                    // is read.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander takes the id and name, and then the link, author,
                            // description and image URL, from the current playlist; build returns
                            // the playlist made from the four arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files    = res.getStringArray(filesResId);
                                String[] titles   = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);
                                expander.link = playlist.link;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // The expander can be cancelled from onStartCommand while expand runs, so this
                    // is checked after the work and any result is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Передаёт исходный загруженный плейлист в AudioService.
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        if (playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(packageName + ".broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast, so
                            // PLAYLIST_EXPANDED receivers and a later SAVE see it.
                            loadedPlaylist = playlist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(expanded);
                        }

                        if (saveAfterExpanding) {
                            // The save runs in the same worker call and moves the status from
                            // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Reached when resources were unavailable or the expansion produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE acts on the current playlist; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Здесь не нужно ничего делать: отмена уже выполнена
                 * в onStartCommand(Intent, int, int).
                 */
            }
        }
    }

    /**
     * Транслирует сообщение об ошибке клиентам.
     */
    private void broadcastError(String filename, String playlistId) {
        // Every error broadcast carries the current status; filename and playlist id are added
        // only when not null, so receivers must allow for their absence.
        Intent error = new Intent();
        error.setAction(packageName + ".broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(error);
    }

    /*
     * Обрабатывает отмену сразу, не дожидаясь очереди onHandleIntent(Intent):
     * помечает службу отменённой, отменяет загрузку и развёртывание и останавливает службу.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent may still be busy on the
                // worker, so the flag, the loader and the expander are set here instead of waiting
                // in the queue.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels any loader or expander that is
                // still active.
                stopSelf();
            }
        }

        // The super call passes the intent on to IntentService's queue; for CANCEL, onHandleIntent
        // has nothing left to do.
        return super.onStartCommand(intent, flags, startId);
    }
}
