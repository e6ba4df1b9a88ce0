/*
 * Checks two background tasks that report through callbacks. MetadataFetchTask reads a live
 * stream's status page and reports a StreamInfo, or an error followed by a null StreamInfo.
 * AssetInfoTask reads an asset's tags through MediaMetadataRetriever and reports a TrackInfo, or
 * null when the file carries no tags. Both callbacks append to the shared results list, so each
 * assertion relies on the order the calls arrive in. finish() must run before results is read.
 */
package frog.makcrit.mak.plekenture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.WebHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Gathers callback values in call order: StreamInfo, TrackInfo, null, or an error string.
	 */
	private final List<Object> results = new ArrayList<>();

	private final MetadataFetchTask.DownloadCallback streamCallback = new MetadataFetchTask.DownloadCallback() {
		@Override
		public void onStreamInfo(StreamInfo info) {
			results.add(info);
		}

		@Override
		public void onError(String url, int code) {
			// Errors are recorded as the URL, a space and the code, for example the URL followed
			// by " -3".
			results.add(url + " " + code);
		}
	};

	/**
	 * get() waits for the background work, but callbacks are posted to the main looper, so they
	 * are only delivered once it is idled.
	 */
	private void finish(AsyncTask<?, ?, ?> task) throws Exception {
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void liveStreamStatusIsReadFromItsServer() throws Exception {
		WebHost.start();
		finish(new MetadataFetchTask(streamCallback).execute("http://stream.example.org/live"));
		StreamInfo info = (StreamInfo) results.get(0);
		assertEquals(1, results.size());
		// Every number here must match the status page the web host serves for this stream.
		assertEquals(1, info.status);
		assertEquals(3, info.currentListeners);
		assertEquals(7, info.uniqueListeners);
		assertEquals(12, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(128, info.bitrate);
		assertEquals("The Band - A Song, Live", info.getSongTitle());
	}

	@Test
	public void unreadableStatusPageReportsTheStreamThenNoInfo() throws Exception {
		WebHost.start();
		finish(new MetadataFetchTask(streamCallback).execute("http://offair.example.org/live"));
		assertEquals("http://offair.example.org/live -3", results.get(0));
		// onError never adds null, so this null can only be a StreamInfo of null sent after the
		// error.
		assertNull(results.get(1));
	}

	private final InfoCallback tagCallback = new InfoCallback() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			results.add(info);
		}
	};

	/**
	 * The DataSource in the tag test is built from this descriptor's own offset and length, so it
	 * matches the data the task opens.
	 */
	private AssetFileDescriptor openAsset() throws Exception {
		return RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio46800/playlist_388441_341420_46800/track1.wav");
	}

	@Test
	public void assetTrackTagsAreRead() throws Exception {
		AssetFileDescriptor fd = openAsset();
		// The metadata retriever shadow looks up tags by data source, so this one must equal what
		// the task sets.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		// The tags a device's media framework reads from the file.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "One");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		finish(new AssetInfoTask(tagCallback).execute(fd));
		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("One", info.title);
		assertEquals("The Band", info.artist);
		// No album tag was added, so album must stay null rather than be an empty string.
		assertNull(info.album);
		assertEquals("2020", info.year);
	}

	@Test
	public void aFileWithoutTagsGivesNoInfo() throws Exception {
		// Nothing is registered for this source, so the task must report a single null.
		finish(new AssetInfoTask(tagCallback).execute(openAsset()));
		assertEquals(1, results.size());
		assertNull(results.get(0));
	}
}
