/*
 * Stand-in for the cloud client library's playlist model (not served by any registry): a playlist
 * by name, the system ones being "cloud" (uploaded files) and "local" (files on this computer).
 */
package fm.audiobox.core.models;

import com.google.gson.JsonElement;

import fm.audiobox.AudioBox;
import fm.audiobox.core.Connector;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class Playlist {

	private final AudioBox audioBox;
	private final String name;

	public Playlist(AudioBox audioBox, String name) {
		this.audioBox = audioBox;
		this.name = name;
	}

	private String path() throws ServiceException {
		try {
			return "/playlists/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	/** token and hash of every media file of the playlist */
	public MediaFiles getMediaFilesHashesMap(boolean async) throws ServiceException, LoginException {
		MediaFiles mediaFiles = new MediaFiles(audioBox.getConfiguration());
		for (JsonElement item : new Connector(audioBox.getConfiguration()).json("GET", path() + "/hashes", null).getAsJsonArray()) {
			MediaFile mediaFile = Connector.GSON.fromJson(item, MediaFile.class);
			mediaFile.audioBox = audioBox;
			mediaFiles.add(mediaFile);
		}
		return mediaFiles;
	}

	/** makes the playlist hold exactly these media files, creating it when missing */
	public void setMediaFiles(List<String> tokens) throws ServiceException, LoginException {
		new Connector(audioBox.getConfiguration()).json("PUT", path(), tokens);
	}
}
