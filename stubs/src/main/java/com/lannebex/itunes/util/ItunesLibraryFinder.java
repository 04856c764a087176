/*
 * Stand-in for the iTunes parser library's library finder (the library is not served by any
 * registry): looks in the usual places under the home folder, and tells an iTunes plist from
 * other files.
 */
package com.lannebex.itunes.util;

import com.lannebex.logging.StatusUpdateLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ItunesLibraryFinder {

	private static final String[] PLACES = {
		"Music/iTunes/iTunes Music Library.xml",
		"Music/iTunes/iTunes Library.xml",
		"My Music/iTunes/iTunes Music Library.xml",
		"Documents/My Music/iTunes/iTunes Music Library.xml"
	};

	public static String findLibrary(StatusUpdateLogger logger) {
		for (String place : PLACES) {
			File file = new File(System.getProperty("user.home"), place);
			logger.debug("Looking for the iTunes library in " + file.getAbsolutePath());
			if (file.isFile()) return file.getAbsolutePath();
		}
		return null;
	}

	/** true when the file begins as a plist whose dictionary has Tracks */
	public static boolean fileIsItunesLibrary(String path, StatusUpdateLogger logger) {
		try (InputStream in = new FileInputStream(path)) {
			String head = new String(in.readNBytes(64 * 1024), StandardCharsets.UTF_8);
			return head.contains("<plist") && head.contains("<key>Tracks</key>");
		} catch (IOException e) {
			logger.error("Cannot read " + path, e, true);
			return false;
		}
	}
}
