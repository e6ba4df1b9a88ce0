package frog.makcrit.mak.plekenture;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it plays from (an asset of the playlist's folder, a file on the
 * device, an http address or a live stream), what it is called, and what a podcast feed says of it.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, as the screens' track-type arrays name it (in lower case): "asset",
	 * "file", "remote", "stream", or "podcast" for a feed whose episodes become remote items.
	 */
	public enum TrackType {
		ASSET, FILE, REMOTE, STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		boolean isExpandable() {
			return this == PODCAST;
		}

		static TrackType fromString(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	/** The year of a track, or the publication date of a podcast episode. */
	public String year;
	/** In seconds; 0 when not known. */
	public int duration;
	public TrackType trackType;

	AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** Played from the network and so can be downloaded to the audio cache. */
	public boolean isDownloadable() {
		// Only http and https addresses count. A remote or stream item with any other scheme is
		// not downloadable.
		return (trackType == TrackType.REMOTE || trackType == TrackType.STREAM)
				&& uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A live stream: it can only be played as it comes. */
	public boolean isStreamOnly() {
		return trackType.isLiveStream();
	}

	/** A file on the device. */
	public boolean isLocal() {
		return trackType == TrackType.FILE;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** Whether the address is worth sharing with the track's title (a web address). */
	public boolean hasShareableUri() {
		return isDownloadable();
	}

	public boolean isSameAs(AudioItem other) {
		// A null or empty URI never matches, not even itself. That is why empty() matches nothing.
		return other != null && trackType == other.trackType && uri != null && uri.length() > 0 && uri.equals(other.uri);
	}

	/** A non-null item that is no track and matches none. */
	public static AudioItem empty() {
		// It is typed FILE, so isLocal() is true for it even though it has no URI.
		return new AudioItem("", "", "", TrackType.FILE);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The fields are written in the order createFromParcel reads them; the two must change
		// together.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeInt(duration);
		// trackType must not be null here.
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The type is read last, so it is null until it is set below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.duration = in.readInt();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
