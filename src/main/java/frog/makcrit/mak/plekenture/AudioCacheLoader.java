package frog.makcrit.mak.plekenture;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file of the app (extra FILENAME), registers the cache with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
		String result = "LOADED";
		try {
			// Nothing is registered when reading fails.
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
		} catch (FileNotFoundException e) {
			// A missing file means no cache was saved yet. It is reported apart from a file that
			// could not be read.
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The action is the fixed prefix plus the result, so receivers register for each of the
		// three outcomes.
		Intent broadcastIntent = new Intent("frog.makcrit.mak.plekenture.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras go back so the sender can match the reply to its request.
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
