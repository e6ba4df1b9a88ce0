/*
 * Runs SetRingtoneService synchronously with the same extras a screen sends, and records the local
 * broadcast action it answers with. For a successful case it then asks RingtoneManager for the
 * default URI of the sound type. It queries that URI in the media provider that MediaStoreHost
 * stands for, and checks the copied file's folder and its bytes. An asset, a remote file and a
 * local file each become one of the three sounds, while a live stream must be refused.
 */
package frog.makcrit.mak.plekenture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.MediaStoreHost;
import stubs.WebHost;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Every action and extra name the service uses starts with this prefix.
	 */
	private static final String PREFIX = "frog.makcrit.mak.plekenture.SetRingtoneService.";
	/**
	 * The asset folder that holds track1.wav, also passed to the service as AUDIO_FOLDER.
	 */
	private static final String FOLDER = "Audio46800/playlist_388441_341420_46800";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver, in arrival order, and emptied by setSound after each case.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Serves the remote track2.wav that the second case downloads.
		WebHost.start();
		// Routes the "media" authority to MediaStoreHost, so the service's inserts and the test's
		// queries reach the same store.
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreHost());
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// A filter matches only if it holds every category of the intent, so broadcasts sent with
		// CATEGORY_DEFAULT still arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** Sends the service the intent a screen sends and returns the broadcast it answers with. */
	private String setSound(AudioItem item, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// handleIntent runs the service's work on the test thread. LocalBroadcastManager delivers
		// through the main looper, so idling is what calls the receiver.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one broadcast is expected per request; removing it leaves the list empty for the
		// next case.
		assertEquals(1, broadcasts.size());
		return broadcasts.remove(0);
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1, and leaves the stream open.
	 */
	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void anAssetARemoteAndALocalTrackBecomeTheThreeSounds() throws Exception {
		// The asset's bytes are also written out as the local track, so two cases expect the same
		// content.
		byte[] asset = read(context.getAssets().open(FOLDER + "/track1.wav"));
		File local = new File(context.getFilesDir(), "track3.wav");
		Files.write(local.toPath(), asset);
		// Each row holds the item, the RingtoneManager type, the public folder its copy must land
		// in, and the bytes the copy must hold.
		Object[][] cases = {
			{new AudioItem("track1.wav", "One", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE,
					Environment.DIRECTORY_RINGTONES, asset},
			{new AudioItem("http://audio.example.org/tracks/track2.wav", "Two", "", AudioItem.TrackType.REMOTE),
					RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
					Files.readAllBytes(Paths.get("stubs/www/audio.example.org/tracks/track2.wav"))},
			{new AudioItem(local.getPath(), "Three", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM,
					Environment.DIRECTORY_ALARMS, asset},
		};
		for (Object[] c : cases) {
			int type = (Integer) c[1];
			assertEquals(PREFIX + "RINGTONE_SET", setSound((AudioItem) c[0], type));
			Cursor row = context.getContentResolver().query(
					RingtoneManager.getActualDefaultRingtoneUri(context, type), null, null, null, null);
			row.moveToFirst();
			// The provider row's _data column gives the path of the copy the service wrote.
			File copy = new File(row.getString(row.getColumnIndex("_data")));
			row.close();
			assertEquals(Environment.getExternalStoragePublicDirectory((String) c[2]), copy.getParentFile());
			assertArrayEquals((byte[]) c[3], Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void aLiveStreamIsRefused() {
		AudioItem stream = new AudioItem("http://stream.example.org/live", "Live", "", AudioItem.TrackType.STREAM);
		assertEquals(PREFIX + "ERROR", setSound(stream, RingtoneManager.TYPE_RINGTONE));
		// A refused stream must leave the ringtone default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}
}
