/*
 * Describes one playlist track by URI, text fields and type, and travels between components as a
 * Parcelable. Whether it is remote, an asset or neither is worked out from the trimmed URI's
 * scheme, not from its type. isSameItem compares two items by type and by normalized URI, ignoring
 * case.
 */
package net.mivorio.dev694783.app739145;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file (a path relative to the playlist folder), a remote file
 * or a live stream (an http(s) URL).
 */
public class AudioItem implements Parcelable {
	public enum TrackType {
		FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final TrackType type;

	AudioItem(String uri, String title, String description, String artist, String album, String year, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		// A null type falls back to FILE, so type is never null and writeToParcel can always call
		// name().
		this.type = type != null ? type : TrackType.FILE;
	}

	public static AudioItem empty() {
		// With an empty URI this item is neither remote nor an asset.
		return new AudioItem("", "", "", null, null, null, TrackType.FILE);
	}

	public boolean isRemote() {
		String u = normalizeUri(uri).toLowerCase();
		return u.startsWith("http://") || u.startsWith("https://");
	}

	/** A remote item can be downloaded; the screen leaves live streams out itself. */
	public boolean isDownloadable() {
		return isRemote();
	}

	public boolean isAsset() {
		// A blank or null URI normalizes to "", so it is not an asset either.
		return !isRemote() && normalizeUri(uri).length() > 0;
	}

	/** Trims the URI and drops a trailing slash, so two spellings of one place compare equal. */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return "";
		}
		String result = uri.trim();
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			// Two nulls are the same item; a null and a non-null item are not.
			return a == b;
		}
		// A FILE and a LIVE_STREAM at the same URI count as different items.
		return a.type == b.type && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	public static class Builder {
		public String uri;
		public String title;
		public String description;
		public TrackType type = TrackType.FILE;

		public AudioItem build() {
			// Artist, album and year are always null for built items; a null type becomes FILE.
			return new AudioItem(uri, title, description, null, null, null, type);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// Fields are written in the order createFromParcel reads them back, with the type last as
		// its name.
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
				in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
