package frog.makcrit.mak.plekenture;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound. The screens start it
 * with the track (AUDIO_ITEM), the playlist's asset folder (AUDIO_FOLDER) and the sound type
 * (RINGTONE_TYPE, a RingtoneManager type). It copies the track (an asset, a file on the device or a
 * remote file) into the sounds folder of the type, adds the copy to the media store and makes it the
 * default sound of the type, then broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "frog.makcrit.mak.plekenture.SetRingtoneService.";
	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A request without a type sets the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		// Any failure, such as a missing asset or an unreachable server, ends in the ERROR
		// broadcast instead of a crash.
		try {
			set = item != null && setSound(item, folder, type);
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Unable to set the sound", e);
		}
		// Every request gets exactly one broadcast, so a waiting screen always hears back.
		Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		// A receiver's filter has to list CATEGORY_DEFAULT too, or it will not match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		String column;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				column = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			// Any other type has no sounds folder or media store column, so it is refused.
			default:
				return false;
		}
		// A live stream has no end, so there is nothing to copy.
		if (item.trackType == null || item.trackType.isLiveStream() || item.uri == null) {
			return false;
		}
		// The copy is named after the uri's last segment; a uri with no path has none and is
		// refused.
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null) {
			return false;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// The result is not checked; a folder that cannot be made surfaces as an IOException from
		// the copy.
		dir.mkdirs();
		File file = new File(dir, name);
		copy(item, folder, file);

		ContentResolver resolver = getContentResolver();
		String path = file.getAbsolutePath();
		// The internal or external audio table, chosen by where the path lies.
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		// A copy set before is replaced, not added twice.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// An extension the map does not know leaves MIME_TYPE unset.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(name));
		if (mimeType != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		// Marks the row only for this type's sound picker.
		values.put(column, true);
		Uri sound = resolver.insert(table, values);
		if (sound == null) {
			return false;
		}
		// Reached only after the copy and the insert succeed, so any earlier failure leaves the
		// old default in place.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		return true;
	}

	private void copy(AudioItem item, String folder, File to) throws IOException {
		// A remote track that the screens' shared cache holds is copied from its downloaded file.
		AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
		InputStream in;
		HttpURLConnection connection = null;
		// Assets sit under the playlist's folder, or at the asset root when it is null or empty;
		// file: uris become paths, and bare paths are used as given.
		if (item.isAsset()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		} else if (item.isLocal()) {
			in = new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
		} else if (cache != null && cache.isCached(item.uri)) {
			in = new FileInputStream(cache.getPath(item.uri));
		} else {
			// An error status throws from getInputStream, so no file is written for it.
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			in = connection.getInputStream();
		}
		try {
			// A file of the same name is overwritten.
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			// The input and the connection are released even when the output cannot be opened.
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
