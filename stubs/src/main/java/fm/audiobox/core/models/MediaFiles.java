/* Stand-in for the cloud client library's media file list (not served by any registry). */
package fm.audiobox.core.models;

import com.google.gson.JsonArray;

import fm.audiobox.core.Connector;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.interfaces.IConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MediaFiles extends ArrayList<MediaFile> {

	private static final long serialVersionUID = 1L;

	public enum Type { AudioFile }

	private final transient IConfiguration configuration;

	public MediaFiles(IConfiguration configuration) {
		this.configuration = configuration;
	}

	/** Destroys the given media files on the cloud; nothing to destroy is done at once. */
	public boolean destroy(List<MediaFile> mediaFiles) throws ServiceException, LoginException {
		if (mediaFiles.isEmpty()) return true;
		JsonArray tokens = new JsonArray();
		for (MediaFile mediaFile : mediaFiles) tokens.add(mediaFile.getToken());
		new Connector(configuration).json("POST", "/media_files/destroy", tokens);
		return true;
	}
}
