/*
 * Declares the contract for a scanning job: start, stop and running state, the shared list of
 * files already on the server, observer registration for found files, DB lookup by path,
 * reference-path calculation and playlist queries.
 */
package fm.audiobox.services.jobs;

import fm.audiobox.core.models.MediaFile;
import fm.audiobox.models.MediaFileTable;

import java.io.File;
import java.util.List;
import java.util.Observer;

public interface IJobService {

	public void start();
	public void stop();
	//! @return true if it running
	public boolean isRunning();
	/**
	 * The returned list is shared: DeleteMediaFilesJob removes entries from it while holding its
	 * lock.
	 */
	public List<MediaFile> getMediaFileMap();

	public interface JobEventListener {
		public void onEnd();
	}
	public void updateFolders();
	public void addObserver(Observer handler);
	public MediaFileTable getMediaFileTableFromDatabase( String filepath, String query);
	public String calculateRefPath(File file);
	public List<String> getPlaylists();
	public List<String> getTracksByPlaylist(String playlist);
}
