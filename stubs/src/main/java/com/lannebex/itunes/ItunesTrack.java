/* Stand-in for the iTunes parser library's track (the library is not served by any registry). */
package com.lannebex.itunes;

import java.util.Map;

public class ItunesTrack {

	private final Map<String, Object> values;

	public ItunesTrack(Map<String, Object> values) {
		this.values = values;
	}

	private String text(String key) {
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	private long number(String key, long missing) {
		Object value = values.get(key);
		return value instanceof Long ? (Long) value : missing;
	}

	public int getTrackID() { return (int) number("Track ID", 0); }
	public String getName() { return text("Name"); }
	public String getArtist() { return text("Artist"); }
	public String getAlbum() { return text("Album"); }
	public String getGenre() { return text("Genre"); }
	public String getKind() { return text("Kind"); }
	public int getSize() { return (int) number("Size", 0); }
	public int getTotalTime() { return (int) number("Total Time", 0); }
	public int getTrackNumber() { return (int) number("Track Number", 0); }
	public int getBitRate() { return (int) number("Bit Rate", 0); }
	public int getSampleRate() { return (int) number("Sample Rate", 0); }
	public int getPlayCount() { return (int) number("Play Count", 0); }
	public long getPlayDate() { return number("Play Date", 0); }
	public String getPersistentID() { return text("Persistent ID"); }
	public String getTrackType() { return text("Track Type"); }
	public String getLocation() { return text("Location"); }
	public int getYear() { return (int) number("Year", -1); }
	public boolean isDisabled() { return Boolean.TRUE.equals(values.get("Disabled")); }
}
