/* Stand-in for the cloud client library's mime table (not served by any registry): audio types by extension. */
package fm.audiobox.configurations;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MimeTypes {

	private static final Map<String, String> AUDIO = new HashMap<String, String>();

	static {
		AUDIO.put("mp3", "audio/mpeg");
		AUDIO.put("m4a", "audio/mp4");
		AUDIO.put("m4b", "audio/mp4");
		AUDIO.put("aac", "audio/aac");
		AUDIO.put("ogg", "audio/ogg");
		AUDIO.put("oga", "audio/ogg");
		AUDIO.put("flac", "audio/flac");
		AUDIO.put("wav", "audio/x-wav");
		AUDIO.put("wma", "audio/x-ms-wma");
		AUDIO.put("aif", "audio/x-aiff");
		AUDIO.put("aiff", "audio/x-aiff");
	}

	/** the audio mime type of the file's extension, or null */
	public static String getMime(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : AUDIO.get(name.substring(dot + 1).toLowerCase());
	}
}
