package frog.makcrit.mak.plekenture;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, the repeat and shuffle modes and the playlist-level
 * header fields. Screens make one with a {@link PlaylistExpander} (straight from their four track
 * arrays, or by expanding podcast feeds over the network) and the playlist managers save and load
 * it with a {@link PlaylistLoader}.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** How the playlist came to be: built from a screen's arrays, or a list the user manages. */
	public enum PlaylistSource {
		AUTOMATIC, MANUAL
	}

	/** Why the playlist moves on: a person asked for the next track, or the track came to its end. */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	/**
	 * Compared by isSamePlaylist; a null id never matches another playlist.
	 */
	public String id;
	public String name;
	/** The asset folder: asset items are opened as folder + "/" + uri. */
	public String folder;
	public String ownerClassName;
	public String classNameFragment;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public String description;
	public String author;
	public String link;
	public String imageUrl;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Not saved by PlaylistLoader; a loaded playlist starts Stopped.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Never changed after construction here, so indices stay valid for the playlist's life.
	 */
	private final List<AudioItem> items;
	/** The indices of the items in their shuffled play order. */
	private final List<Integer> order = new ArrayList<>();
	/**
	 * -1 when there is no current item; otherwise a valid index into items.
	 */
	private int currentIndex;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		// An empty playlist has no current item; any other starts at the first.
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** The item at i, or null when i is not a valid index. */
	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** -1 when there is no current item. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int i) {
		// An out-of-range index clears the current item instead of throwing.
		currentIndex = isValidIndex(i) ? i : -1;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public boolean isCurrentIndex(int i) {
		return i == currentIndex;
	}

	/**
	 * Moves to the next track in the play order: the list's order, or the shuffled one while
	 * shuffling. At the end it starts over only when all tracks repeat (in a new order when
	 * shuffling); otherwise a finished track leaves no current track, while a person's "next" stays
	 * on the last one. A finished track that repeats on its own stays current.
	 */
	public void next(AdvanceReason reason) {
		// Only a finished track stays; a manual next moves on even in ONE_TRACK. With no current
		// item, ONE_TRACK moves on to the first track.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
			return;
		}
		// With no current item the position is -1, so the next step is the first in play order.
		int position = toPosition(currentIndex);
		if (position + 1 < items.size()) {
			currentIndex = toIndex(position + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The whole order is reshuffled, so the new round may start with the track that
				// just ended.
				Collections.shuffle(order);
			}
			currentIndex = toIndex(0);
		} else if (reason == AdvanceReason.COMPLETED) {
			currentIndex = -1;
		}
	}

	/** Moves to the previous track in the play order; before the first it goes round to the last only when all tracks repeat. */
	public void previous() {
		// With no current item the position is -1, so previous goes to the last track (when all
		// repeat) or to the first.
		int position = toPosition(currentIndex);
		if (position > 0) {
			currentIndex = toIndex(position - 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = toIndex(items.size() - 1);
		} else if (!items.isEmpty()) {
			currentIndex = toIndex(0);
		}
	}

	/**
	 * Makes a new shuffled play order that starts at the current item; the items keep their
	 * indices. A shuffling playlist with no order yet (one just loaded) makes one when it moves on.
	 */
	public void shuffle() {
		// The current item is left out of the shuffle and put in front, so play goes on from it.
		// Items 0 to 4 with current 2 give an order like [2, 4, 0, 3, 1].
		order.clear();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.add(0, currentIndex);
		}
	}

	/** Where item i stands in the play order (-1 stays -1). */
	private int toPosition(int i) {
		return i < 0 || shuffleMode == ShuffleMode.SEQUENTIAL ? i : shuffledOrder().indexOf(i);
	}

	/** The item at a place in the play order. */
	private int toIndex(int position) {
		return shuffleMode == ShuffleMode.SEQUENTIAL ? position : shuffledOrder().get(position);
	}

	private List<Integer> shuffledOrder() {
		// A size mismatch (an empty order after loading, since PlaylistLoader does not save the
		// order) builds a fresh order that starts at the current item.
		if (order.size() != items.size()) {
			shuffle();
		}
		return order;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// isSameAs, not equals, decides a match; the first match wins.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Items with a null uri never match, and a null argument finds nothing.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The uri of item i (the audio cache's key for it), or null. */
	public String getUri(int i) {
		AudioItem item = getItem(i);
		return item != null ? item.uri : null;
	}

	/** Whether other is a copy of this playlist (the same id), whatever its tracks. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** Whether other is this playlist with the same tracks in the same order. */
	public boolean isEqualTo(Playlist other) {
		// The identity check lets a playlist with a null id still equal itself.
		return other == this || (isSamePlaylist(other) && hasSameOrder(other));
	}

	/** Whether other holds the same tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Whether the track arrays name an entry (a podcast feed) that is expanded over the network. */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		// Entries beyond the shorter array are ignored, and an expandable type with an empty file
		// entry does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromString(types[i]).isExpandable() && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before a screen compares its playlist with the service's. The comparisons read only
	 * the playlists themselves, so there is nothing to set up.
	 */
	public static void prepare() {
	}

	private static String arrayItem(String[] array, int i) {
		// A null or short array gives "" for the entry, so the arrays may differ in length; the
		// files array sets the count.
		return array != null && i < array.length ? array[i] : "";
	}

	/**
	 * Makes a playlist. A screen sets the header fields and adds its four track arrays (no network);
	 * a playlist manager expands the arrays, fetching each podcast feed they name, which may take a
	 * while and can be cancelled from another thread.
	 */
	public static class PlaylistExpander {

		public String folder;
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String author;
		public String link;
		public String imageUrl;

		private final String id;
		private String name;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * volatile because cancel() is called from another thread than expand().
		 */
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean pending;
		private boolean failed;

		public PlaylistExpander(Context context) {
			// The context is not used; id and name stay null, so build() takes the id from folder
			// or ownerClassName.
			this(null, null);
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of the four arrays; entries that would need the network are left out. */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(trackTypesResId);
			for (int i = 0; i < files.length; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromString(arrayItem(types, i));
				// Feed entries are skipped here; only expand() fetches them.
				if (!type.isExpandable()) {
					items.add(new AudioItem(files[i], arrayItem(titles, i), arrayItem(descriptions, i), type));
				}
			}
			return this;
		}

		/**
		 * Turns the four arrays into items, fetching and reading each podcast feed they name. A feed
		 * that cannot be fetched or read makes {@link #build()} return null; {@link #cancel()} stops
		 * it between entries.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			try {
				// Stops at the first failed feed or at a cancel. Items read before stay in the
				// list, but build() then returns null.
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromString(arrayItem(trackTypes, i));
					if (!type.isExpandable()) {
						items.add(new AudioItem(files[i], arrayItem(titles, i), arrayItem(descriptions, i), type));
						continue;
					}
					try {
						readFeed(fetch(files[i]));
					} catch (IOException | XmlPullParserException e) {
						e.printStackTrace();
						// One failed feed fails the whole expansion rather than just leaving its
						// entry out.
						failed = true;
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		/** The playlist of the fields and items so far; null when expanding failed or was cancelled. */
		public Playlist build() {
			// A cancel wins even when every item was read.
			if (failed || cancelled) {
				return null;
			}
			// A copy, so later addTracks or expand calls leave a built playlist unchanged.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			// The id falls back to a non-empty folder, then to ownerClassName; it can still be
			// null.
			playlist.id = id != null ? id : folder != null && folder.length() > 0 ? folder : ownerClassName;
			playlist.name = name;
			playlist.folder = folder;
			playlist.ownerClassName = ownerClassName;
			if (ownerClassName != null) {
				// The simple class name: "a.b.Player" gives "Player"; a name without dots is kept
				// whole, since lastIndexOf gives -1.
				playlist.classNameFragment = ownerClassName.substring(ownerClassName.lastIndexOf('.') + 1);
			}
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.author = author;
			playlist.link = link;
			playlist.imageUrl = imageUrl;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Busy expanding. */
		public boolean isRunning() {
			return running;
		}

		/** Waiting to expand: a feed was asked for and its answer has not come. */
		public boolean isPending() {
			return pending;
		}

		private byte[] fetch(String url) throws IOException {
			// pending covers the wait for the connection and for the body, and is cleared in
			// finally even on failure.
			pending = true;
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				// Only 200 passes; any other status, other 2xx included, fails the expansion.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				try (InputStream in = connection.getInputStream()) {
					return readAll(in);
				}
			} finally {
				pending = false;
				connection.disconnect();
			}
		}

		/** Reads an RSS feed (with its iTunes tags, by local name): the channel's header fields and one remote item per enclosure. */
		private void readFeed(byte[] feed) throws IOException, XmlPullParserException {
			XmlPullParser parser = Xml.newPullParser();
			// With a null encoding the parser takes the encoding from the document.
			parser.setInput(new ByteArrayInputStream(feed), null);
			AudioItem item = null;
			String channelTitle = null;
			List<AudioItem> feedItems = new ArrayList<>();
			String channelAuthor = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Checked on each event; a cancelled feed adds nothing, because its items are
				// added only at the end.
				if (cancelled) {
					return;
				}
				if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
					// An item without an enclosure url is dropped.
					if (item != null && item.uri != null && item.uri.length() > 0) {
						feedItems.add(item);
					}
					item = null;
					continue;
				}
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				if ("item".equals(tag)) {
					item = new AudioItem("", "", "", AudioItem.TrackType.REMOTE);
				} else if (item != null) {
					// A tag inside an item goes to the item only, never to the channel.
					switch (tag) {
						case "title": item.title = parser.nextText().trim(); break;
						case "description": item.description = parser.nextText().trim(); break;
						case "summary":
							String summary = parser.nextText().trim();
							// A summary fills only an empty description, so a description wins
							// whichever of the two comes first.
							if (item.description.length() == 0) item.description = summary;
							break;
						// Null when there is no url attribute; the item is then dropped at its end
						// tag.
						case "enclosure": item.uri = parser.getAttributeValue(null, "url"); break;
						// The pubDate text is kept as it is, unparsed.
						case "pubDate": item.year = parser.nextText().trim(); break;
						case "duration": item.duration = parseDuration(parser.nextText()); break;
						case "author": item.artist = parser.nextText().trim(); break;
						case "subtitle": item.album = parser.nextText().trim(); break;
						default: break;
					}
				} else if (parser.getDepth() == 3) {
					switch (tag) {
						case "title": channelTitle = parser.nextText().trim(); break;
						case "description": description = parser.nextText().trim(); break;
						case "link": link = parser.nextText().trim(); break;
						// Written to the expander itself, so each feed overwrites what an earlier
						// feed set here; the same goes for description, link and imageUrl.
						case "author": channelAuthor = parser.nextText().trim(); author = channelAuthor; break;
						// Only an image with an href attribute counts; an image element with a
						// child url leaves imageUrl unchanged.
						case "image": if (parser.getAttributeValue(null, "href") != null) imageUrl = parser.getAttributeValue(null, "href"); break;
						default: break;
					}
				}
			}
			// A document with neither items nor a channel title is taken as not a feed and fails
			// the expansion.
			if (feedItems.isEmpty() && channelTitle == null) {
				throw new XmlPullParserException("not an RSS feed");
			}
			for (AudioItem feedItem : feedItems) {
				if (feedItem.artist == null) {
					feedItem.artist = channelAuthor;
				}
				if (feedItem.album == null) {
					feedItem.album = channelTitle;
				}
			}
			// The first feed that has a title names a playlist that has no name.
			if (name == null) {
				name = channelTitle;
			}
			items.addAll(feedItems);
		}

		/** An itunes:duration, "SS", "MM:SS" or "HH:MM:SS", in seconds; 0 when unreadable. */
		private static int parseDuration(String text) {
			int seconds = 0;
			// Each part shifts the total by 60: "1:02:03" gives (1*60+2)*60+3 = 3723. Any
			// unreadable part, or an empty text, gives 0.
			for (String part : text.trim().split(":")) {
				try {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				} catch (NumberFormatException e) {
					return 0;
				}
			}
			return seconds;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Saves a playlist to, and loads one from, a JSON file in the app's files with the time it was
	 * saved. {@link #load} reads the file and its save time, {@link #getPlaylist} makes the playlist.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/**
		 * volatile so that a CANCELLED state set from another thread is seen here.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the loaded file was saved, in milliseconds. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none. */
		public void load(Context context, String filename) throws IOException {
			setState(LoaderState.LOADING);
			byte[] data;
			try (FileInputStream in = context.openFileInput(filename)) {
				data = readAll(in);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
			try {
				// The whole file is held in memory; a missing timestamp makes the file unreadable.
				json = new JSONObject(new String(data, "UTF-8"));
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException("unreadable playlist file " + filename, e);
			}
			setState(LoaderState.DONE);
		}

		/** The playlist of the file read by {@link #load}. */
		public Playlist getPlaylist(Context context) throws IOException {
			if (json == null) {
				throw new IOException("no playlist file read");
			}
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
							AudioItem.TrackType.valueOf(o.getString("trackType")));
					// optString with a null default keeps a missing field null instead of "".
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					// A missing duration reads as 0.
					item.duration = o.optInt("duration");
					items.add(item);
				}
				Playlist p = new Playlist(items);
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.folder = json.optString("folder", null);
				p.ownerClassName = json.optString("ownerClassName", null);
				p.classNameFragment = json.optString("classNameFragment", null);
				p.source = PlaylistSource.valueOf(json.getString("source"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.description = json.optString("description", null);
				p.author = json.optString("author", null);
				p.link = json.optString("link", null);
				p.imageUrl = json.optString("imageUrl", null);
				// An out-of-range saved index clears the current item; a missing one keeps the
				// first item current.
				p.setCurrentIndex(json.optInt("currentIndex", p.currentIndex));
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("unreadable playlist", e);
			}
		}

		/** Writes the playlist with the time now. */
		public void save(Context context, String filename) throws IOException {
			setState(LoaderState.SAVING);
			try {
				JSONObject o = new JSONObject();
				// The saved time is the time of this save, set before writing.
				timestamp = System.currentTimeMillis();
				o.put("timestamp", timestamp);
				// A null value leaves the key out, which getPlaylist reads back as null.
				o.put("id", playlist.id);
				o.put("name", playlist.name);
				o.put("folder", playlist.folder);
				o.put("ownerClassName", playlist.ownerClassName);
				o.put("classNameFragment", playlist.classNameFragment);
				o.put("source", playlist.source.name());
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("description", playlist.description);
				o.put("author", playlist.author);
				o.put("link", playlist.link);
				o.put("imageUrl", playlist.imageUrl);
				o.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject i = new JSONObject();
					i.put("uri", item.uri);
					i.put("title", item.title);
					i.put("description", item.description);
					i.put("artist", item.artist);
					i.put("album", item.album);
					i.put("year", item.year);
					i.put("duration", item.duration);
					i.put("trackType", item.trackType.name());
					array.put(i);
				}
				o.put("items", array);
				// MODE_PRIVATE replaces any earlier file of that name.
				try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(o.toString().getBytes("UTF-8"));
				}
				setState(LoaderState.DONE);
			} catch (JSONException | IOException e) {
				setState(LoaderState.FAILED);
				// Every failure reaches the caller as an IOException.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/** A CANCELLED state set from another thread stays. */
		private void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}
	}
}
