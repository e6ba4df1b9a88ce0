package frog.makcrit.mak.plekenture;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: the CacheItem of each remote file by its URI. Saved to and loaded from a file
 * of the app by AudioCacheSaver and AudioCacheLoader; used from their threads too, so every
 * method is synchronized.
 */
public class AudioCacheMap {

	interface DeleteCallback {
		void onDeleted(String uri, String path, boolean success);
	}

	/**
	 * EMPTY is one shared instance with no delete callback. Entries added to it are seen by every
	 * user of it.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Told of every status set, which marks the cache changed. */
	CacheSource.Listener statusCallback;
	/** Told when a downloaded file is replaced by a new download and deleted. */
	DeleteCallback deleteCallback;

	/**
	 * Insertion order is kept, so write saves entries in the order they were first added and read
	 * restores that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/** The entry of uri, made when missing. */
	private CacheItem item(String uri) {
		// This is not synchronized itself: callers hold the lock, or own a map no other thread has
		// yet.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			// fileName holds the URI; it is the key written to and read back from the file.
			item.fileName = uri;
			items.put(uri, item);
		}
		return item;
	}

	synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// A missing URI gives an empty item and is not added; contains tells the two cases apart.
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	void setStatus(String uri, CacheItem.CacheState state) {
		CacheSource.Listener callback;
		synchronized (this) {
			item(uri).state = state;
			callback = statusCallback;
		}
		// The listener runs outside the lock, so one that calls back into the map or blocks does
		// not hold up other threads.
		if (callback != null)
			callback.onStatusChanged(uri, state);
	}

	synchronized void setKeep(String uri, boolean keep) {
		item(uri).keep = keep;
	}

	/** True when the file of uri was downloaded and is kept. */
	synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		// An entry with a path but keep false does not count as cached.
		return item != null && item.keep && item.localPath.length() > 0;
	}

	synchronized String getPath(String uri) {
		return getItem(uri).localPath;
	}

	/** Sets where the file of uri goes; a file left at its previous path is deleted. */
	void setPath(String uri, String path) {
		String previous;
		DeleteCallback callback;
		synchronized (this) {
			CacheItem item = item(uri);
			previous = item.localPath;
			item.localPath = path;
			callback = deleteCallback;
		}
		// The old file is deleted outside the lock, and only when the path really changed and that
		// file exists. The callback gets the delete's result.
		if (previous.length() > 0 && !previous.equals(path) && new File(previous).exists()) {
			boolean success = new File(previous).delete();
			if (callback != null)
				callback.onDeleted(uri, previous, success);
		}
	}

	/** A path in the cache folder that no download has used yet. */
	String newPath(String uri) {
		// Example: a URI hashing to -1 at millisecond 1000 gives "ffffffff-rs-" plus the guessed
		// file name. Two calls for one URI in the same millisecond give the same name.
		String name = Integer.toHexString(uri.hashCode()) + "-" + Long.toString(System.currentTimeMillis(), 36)
				+ "-" + URLUtil.guessFileName(uri, null, null);
		return new File(getDirectory(), name).getPath();
	}

	/** The cache folder: the app's cache folder on external storage. */
	String getDirectory() {
		// The path is built from this class's package name, so it moves if the package is renamed.
		// The folder is not created here.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
	}

	synchronized int getProgress(String uri) {
		return getItem(uri).progress;
	}

	synchronized void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	void setProgressStatus(String uri, int progress, CacheItem.CacheState state) {
		// Progress and status are set under separate locks. A reader in between can see the new
		// progress with the old status.
		setProgress(uri, progress);
		setStatus(uri, state);
	}

	/** Takes over the entries of other, which win over those of the same URI here. */
	void mergeFrom(AudioCacheMap other) {
		// The other map is copied under its own lock, then merged under this one. The two locks
		// are never held together, so merging both ways at once cannot deadlock.
		Map<String, CacheItem> taken;
		synchronized (other) {
			taken = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// The CacheItem objects are shared, not copied. A URI already here keeps its place in
			// the order but takes the other's item.
			items.putAll(taken);
		}
	}

	/** Writes the cache to the app's file of that name. */
	synchronized void write(Context context, String filename) throws IOException {
		// Opening truncates the file, so a write that fails part way leaves it incomplete, and
		// reading it later fails.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			writeTo(out);
		}
	}

	/**
	 * The layout is: count, then for each entry the name, keep, state name, path and progress.
	 * readFrom must read the same fields in the same order.
	 */
	private void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeUTF(item.fileName);
			out.writeBoolean(item.keep);
			out.writeUTF(item.state.name());
			// writeUTF throws when a string encodes to more than 65535 bytes, and a null field
			// throws too.
			out.writeUTF(item.localPath);
			out.writeInt(item.progress);
		}
	}

	/** Reads the app's cache file of that name; FileNotFoundException when there is none. */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			return readFrom(in);
		}
	}

	private static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		// A map read from a file has no delete callback.
		AudioCacheMap map = new AudioCacheMap(null);
		// A count of 0 or less gives an empty map.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.item(in.readUTF());
			item.keep = in.readBoolean();
			// An unknown state name throws IllegalArgumentException, so renaming a state makes
			// older files unreadable.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.localPath = in.readUTF();
			item.progress = in.readInt();
		}
		return map;
	}
}
