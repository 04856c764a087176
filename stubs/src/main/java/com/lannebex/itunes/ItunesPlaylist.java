/* Stand-in for the iTunes parser library's playlist (the library is not served by any registry). */
package com.lannebex.itunes;

import java.util.List;
import java.util.Map;

public class ItunesPlaylist {

	private final Map<String, Object> values;
	private final List<ItunesTrack> items;

	public ItunesPlaylist(Map<String, Object> values, List<ItunesTrack> items) {
		this.values = values;
		this.items = items;
	}

	private boolean flag(String key) { return Boolean.TRUE.equals(values.get(key)); }

	public String getName() { return (String) values.get("Name"); }
	public boolean isMaster() { return flag("Master"); }
	public boolean isMusic() { return flag("Music"); }
	public boolean isMovies() { return flag("Movies"); }
	public boolean isTvShows() { return flag("TV Shows"); }
	public boolean isPodcasts() { return flag("Podcasts"); }
	public boolean isAudiobooks() { return flag("Audiobooks"); }
	public Object getSmartCriteria() { return values.get("Smart Criteria"); }
	public Object getSmartInfo() { return values.get("Smart Info"); }
	public List<ItunesTrack> getPlaylistItems() { return items; }
}
