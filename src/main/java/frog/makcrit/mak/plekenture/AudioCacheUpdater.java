package frog.makcrit.mak.plekenture;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (action SET_DOWNLOADED,
 * extras AUDIO_CACHE_FILENAME, KEY, PATH): the file's cache, as registered with AudioCacheService
 * or else as read from the file, gets the item kept and DOWNLOADED at PATH and is written back.
 * Broadcasts SAVED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private final int notificationId = IdGenerator.next();

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(notificationId, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.KEY");
		String path = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.PATH");
		String result = "SAVED";
		try {
			// A registered cache is changed in place, so its users see the download too. Otherwise
			// only the file is changed.
			AudioCacheMap cache = AudioCacheService.findCache(filename);
			if (cache == null) {
				try {
					// A file not saved yet starts as an empty cache, so the first finished
					// download creates it.
					cache = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					cache = new AudioCacheMap(null);
				}
			}
			// Keep and path are set before the status, so a status listener already sees both.
			// setPath also deletes a file left at another path for this key.
			cache.setKeep(key, true);
			cache.setPath(key, path);
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			cache.write(this, filename);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent("frog.makcrit.mak.plekenture.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
