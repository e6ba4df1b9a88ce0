package frog.makcrit.mak.plekenture;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered with AudioCacheService under the name in extra FILENAME to that
 * file of the app, and broadcasts SAVED or ERROR with the request's extras. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

	private final int notificationId = IdGenerator.next();

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification of the cache's foreground services, on AudioCacheService's channel. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on every start, before the work is queued. Each call shows the same
		// notification id again.
		startForeground(notificationId, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("frog.makcrit.mak.plekenture.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.findCache(filename);
		String result = "SAVED";
		// With no registered cache under that name, nothing is written and the file stays as it
		// was.
		if (cache == null) {
			result = "ERROR";
		} else {
			try {
				// write holds the cache's lock, so entries cannot change while the file is
				// written.
				cache.write(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcastIntent = new Intent("frog.makcrit.mak.plekenture.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
