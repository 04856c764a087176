/*
 * Stand-in for the cloud client library's media file model (not served by any registry): its
 * fields travel as JSON; upload streams the file itself, notifyAsLocal registers a file kept on
 * this computer.
 */
package fm.audiobox.core.models;

import com.google.gson.JsonElement;

import fm.audiobox.AudioBox;
import fm.audiobox.core.Connector;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.parsers.UploadHandler;
import fm.audiobox.interfaces.IConnector;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MediaFile {

	public enum Source { cloud, local }

	transient AudioBox audioBox;

	private String token;
	private String hash;
	private String filename;
	private String title;
	private String artist;
	private String album;
	private String genre;
	private String mime;
	private String source;
	private String type;
	private String audioSampleRate;
	private String audioBitrate;
	private int lenInt;
	private long size;
	private int releaseYear;
	private int position;
	private int discNumber;

	public MediaFile(AudioBox audioBox) {
		this.audioBox = audioBox;
	}

	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
	public String getHash() { return hash; }
	public void setHash(String hash) { this.hash = hash; }
	public void setFilename(String filename) { this.filename = filename; }
	public void setTitle(String title) { this.title = title; }
	public void setArtist(String artist) { this.artist = artist; }
	public void setAlbum(String album) { this.album = album; }
	public void setGenre(String genre) { this.genre = genre; }
	public void setMime(String mime) { this.mime = mime; }
	public void setSource(String source) { this.source = source; }
	public void setType(MediaFiles.Type type) { this.type = type.toString(); }
	public void setAudioSampleRate(String audioSampleRate) { this.audioSampleRate = audioSampleRate; }
	public void setAudioBitrate(String audioBitrate) { this.audioBitrate = audioBitrate; }
	public void setLenInt(int lenInt) { this.lenInt = lenInt; }
	public void setSize(long size) { this.size = size; }
	public void setReleaseYear(int releaseYear) { this.releaseYear = releaseYear; }
	public void setPosition(int position) { this.position = position; }
	public void setDiscNumber(int discNumber) { this.discNumber = discNumber; }

	private Connector connector() {
		return new Connector(audioBox.getConfiguration());
	}

	private void takeToken(JsonElement answer) {
		if (answer != null && answer.isJsonObject() && answer.getAsJsonObject().has("token"))
			token = answer.getAsJsonObject().get("token").getAsString();
	}

	/** Uploads the file to the cloud; the token is set once the upload's response is read. */
	public IConnector.IConnectionMethod upload(boolean async, UploadHandler handler, boolean customFields) throws ServiceException, LoginException {
		final IConnector.IConnectionMethod upload;
		try {
			upload = connector().upload("/media_files/upload?meta=" + URLEncoder.encode(Connector.GSON.toJson(this), "UTF-8"), handler.getFile(), handler);
		} catch (UnsupportedEncodingException e) {
			throw new ServiceException(e.getMessage());
		}
		return new IConnector.IConnectionMethod() {
			public Object getResponse() throws ServiceException, LoginException {
				Object answer = upload.getResponse();
				takeToken((JsonElement) answer);
				return answer;
			}
			public void abort() { upload.abort(); }
			public boolean isAborted() { return upload.isAborted(); }
		};
	}

	/** Registers this file, kept on this computer, on the cloud (409 when its hash is there). */
	public void notifyAsLocal(File file) throws ServiceException, LoginException {
		source = Source.local.toString();
		takeToken(connector().json("POST", "/media_files/local", this));
	}

	public void update() throws ServiceException, LoginException {
		connector().json("PUT", "/media_files/" + token, this);
	}

	@Override
	public String toString() {
		return "MediaFile[" + token + ", " + filename + ", " + hash + "]";
	}
}
