/*
 * Copies tag data from a MediaFileTable row onto a MediaFile and uploads the file through an
 * UploadHandler whose write callback checks a cancel flag after each buffer. cancel() sets a
 * volatile flag that the upload thread reads. Once it sees the flag, the handler aborts the stored
 * request and reports false. The request field is only assigned by uploadMediaFile(MediaFile,
 * File), so hasBeenAborted must be called after an upload has started.
 */
package fm.audiobox.services;

import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.MediaFile;
import fm.audiobox.core.models.MediaFiles;
import fm.audiobox.core.parsers.UploadHandler;
import fm.audiobox.interfaces.IConnector;
import fm.audiobox.models.MediaFileTable;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class UploadMediaFileServiceJob {
	
	private IConnector.IConnectionMethod request;
	private volatile boolean isCancelled = false;
	
	public void uploadMediaFile(MediaFile mediaFile, MediaFileTable mft, File file) throws ServiceException, LoginException {
		
		mediaFile.setTitle(mft.getTitle());
		mediaFile.setArtist(mft.getArtist());
		mediaFile.setAlbum(mft.getAlbum());
		mediaFile.setGenre(mft.getGenre());
		mediaFile.setFilename(mft.getFileName());
		mediaFile.setMime(mft.getContentType());
		mediaFile.setLenInt(mft.getDurationInSeconds());
		mediaFile.setSize(mft.getSize());
		mediaFile.setType(MediaFiles.Type.AudioFile);
		mediaFile.setSource(MediaFile.Source.local.toString());
		mediaFile.setAudioSampleRate(mft.getSample());
		mediaFile.setAudioBitrate(mft.getBit());
		mediaFile.setHash(mft.getMd5());
		
		// Any parse failure, from null or non-numeric text, is swallowed and leaves the field
		// unset: "2004" gives 2004, while "" throws and is ignored; the same holds for position
		// and disc number.
		try {
			mediaFile.setReleaseYear(Integer.parseInt(mft.getYear()));
		} catch (Throwable t) {}
		
		try {
			mediaFile.setPosition(Integer.parseInt(mft.getPosition()));
		} catch (Throwable t) {}
		
		try {
			mediaFile.setDiscNumber(Integer.parseInt(mft.getDiscNumber()));
		} catch (Throwable t) {}
		
		mediaFile.setType(MediaFiles.Type.AudioFile);
		
		this.uploadMediaFile(mediaFile, file);
	}
	
	public void uploadMediaFile(MediaFile mediaFile, File file) throws ServiceException, LoginException {
		UploadHandler uploadHandler = new UploadHandler(file){
			@Override
			public synchronized boolean write(OutputStream os, byte[] buffer, int amount) throws IOException {
				os.write(buffer, 0, amount);
				boolean stopped = isCancelled;
				if ( stopped ) request.abort();
				return !stopped;
			}
		};
		// The request is kept in the field so the write callback can abort it and hasBeenAborted
		// can query it.
		request = mediaFile.upload(true, uploadHandler, true);
		request.getResponse();
	}
	
	
	public void cancel() {
		this.isCancelled = true;
	}
	
	public boolean hasBeenCancelled() {
		return isCancelled;
	}
	
	public boolean hasBeenAborted() {
		return this.request.isAborted();
	}
	
}
