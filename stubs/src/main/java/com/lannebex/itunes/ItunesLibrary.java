/* Stand-in for the iTunes parser library's library (the library is not served by any registry). */
package com.lannebex.itunes;

import java.util.List;

public class ItunesLibrary {

	private final List<ItunesPlaylist> playlists;

	public ItunesLibrary(List<ItunesPlaylist> playlists) {
		this.playlists = playlists;
	}

	public List<ItunesPlaylist> getPlaylists() { return playlists; }
}
