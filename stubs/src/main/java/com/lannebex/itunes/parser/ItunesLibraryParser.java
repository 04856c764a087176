/*
 * Stand-in for the iTunes parser library's parser (the library is not served by any registry):
 * reads an iTunes library plist, its Tracks and its Playlists with their items.
 */
package com.lannebex.itunes.parser;

import com.lannebex.itunes.ItunesLibrary;
import com.lannebex.itunes.ItunesPlaylist;
import com.lannebex.itunes.ItunesTrack;
import com.lannebex.itunes.parser.logging.DefaultParserStatusUpdateLogger;
import com.lannebex.xmltagparser.Tag;
import com.lannebex.xmltagparser.TagHandler;
import com.lannebex.xmltagparser.TagParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ItunesLibraryParser {

	@SuppressWarnings("unchecked")
	public static ItunesLibrary parseLibrary(String path, DefaultParserStatusUpdateLogger logger) throws Exception {
		final Object[] plist = new Object[1];
		TagParser.parse(path, new TagHandler() {
			public void handleTag(Tag t) {
				if (!t.getChildren().isEmpty()) plist[0] = value(t.getChildren().get(0));
			}
		}, logger);

		Map<String, Object> root = plist[0] instanceof Map ? (Map<String, Object>) plist[0] : new HashMap<String, Object>();
		Map<String, ItunesTrack> tracks = new HashMap<String, ItunesTrack>();
		Object tracksValue = root.get("Tracks");
		if (tracksValue instanceof Map)
			for (Map.Entry<String, Object> track : ((Map<String, Object>) tracksValue).entrySet())
				tracks.put(track.getKey(), new ItunesTrack((Map<String, Object>) track.getValue()));

		List<ItunesPlaylist> playlists = new ArrayList<ItunesPlaylist>();
		Object playlistsValue = root.get("Playlists");
		if (playlistsValue instanceof List)
			for (Object playlist : (List<Object>) playlistsValue) {
				Map<String, Object> values = (Map<String, Object>) playlist;
				List<ItunesTrack> items = new ArrayList<ItunesTrack>();
				Object itemsValue = values.get("Playlist Items");
				if (itemsValue instanceof List)
					for (Object item : (List<Object>) itemsValue) {
						ItunesTrack track = tracks.get(String.valueOf(((Map<String, Object>) item).get("Track ID")));
						if (track != null) items.add(track);
						else logger.warn("Playlist item without track: " + item, null, true);
					}
				playlists.add(new ItunesPlaylist(values, items));
			}
		return new ItunesLibrary(playlists);
	}

	/** a plist value: dict as Map, array as List, integer as Long, true/false as Boolean, else text */
	private static Object value(Tag tag) {
		String name = tag.getName();
		if ("dict".equals(name)) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			List<Tag> children = tag.getChildren();
			for (int i = 0; i + 1 < children.size(); i += 2)
				map.put(children.get(i).getText(), value(children.get(i + 1)));
			return map;
		}
		if ("array".equals(name)) {
			List<Object> list = new ArrayList<Object>();
			for (Tag child : tag.getChildren()) list.add(value(child));
			return list;
		}
		if ("integer".equals(name)) return Long.valueOf(tag.getText().trim());
		if ("true".equals(name)) return Boolean.TRUE;
		if ("false".equals(name)) return Boolean.FALSE;
		return tag.getText();
	}
}
