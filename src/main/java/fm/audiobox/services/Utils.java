/*
 * Pushes the job's playlists to the cloud. For each playlist name, it maps each track path to its
 * media-file token through the DB. Tracks the DB lacks, or that have no token yet, are skipped.
 * The cloud playlist's media files are then set to that list.
 */
package fm.audiobox.services;

import fm.audiobox.StaticAudioBox;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.Playlist;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.services.jobs.IJobService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

	private static final Logger log = LoggerFactory.getLogger(Utils.class);

	/**
	 * Sends each playlist of the job to the cloud, by name, with the tokens of its tracks that the
	 * DB knows.
	 */
	public static void syncPlaylists(DBService dbService, IJobService job) {
		for (String name : job.getPlaylists()) {
			List<String> tokens = new ArrayList<String>();
			for (String path : job.getTracksByPlaylist(name)) {
				MediaFileTable mft = dbService.findByFullPath(path);
				if (mft != null && mft.getToken() != null) tokens.add(mft.getToken());
			}
			try {
				new Playlist(StaticAudioBox.getAudioBox(), name).setMediaFiles(tokens);
				log.info("Playlist '" + name + "' synced with " + tokens.size() + " media files");
			} catch (ServiceException e) {
				log.error("Cannot sync playlist '" + name + "'", e);
			} catch (LoginException e) {
				e.fireGlobally();
				return;
			}
		}
	}
}
