/*
 * Keeps the media database in step with one iTunes library file. start() parses the file when
 * shouldBeParsed allows; each track reaches update() through the parser's observer callback and
 * then goes to the inherited fileFound. Rows that a parse no longer produces are reported as
 * deleted to this job's own observers. A polling monitor on the file's parent folder, filtered
 * down to that one file, reparses it on every change. backupTracks gathers the paths of the
 * current parse and backupPreviousTracks those of the previous one, and comparing the two finds
 * tracks removed between parses.
 */
package fm.audiobox.services.jobs.itunes;

import fm.audiobox.IAbxApplication;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.MediaFile;
import fm.audiobox.core.models.Playlist;
import fm.audiobox.i18n.Texts;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.models.SchemaVersion;
import fm.audiobox.services.DBService;
import fm.audiobox.services.Utils;
import fm.audiobox.services.jobs.AbstractJobService;
import fm.audiobox.services.jobs.MediaObject;
import fm.audiobox.services.jobs.Song;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class iTunesParserJob extends AbstractJobService 
		implements FileAlterationListener, Observer, Serializable {

	/** default serial version UID */
	private static final long serialVersionUID = 1L;
	
	public static final String SERVICE_TYPE = "itunes";
	
	private File itunesFile;
	private FileAlterationMonitor fileMonitor = new FileAlterationMonitor(10000);
	private FileAlterationObserver fileObserver;
	private Playlist playlist;
	private boolean stopped = false;
	private boolean running = false;
	private iTunesSimpleParser itunesParser;
	/**
	 * Paths from the previous completed parse; onFileChange compares the current paths against
	 * them.
	 */
	private List<String> backupPreviousTracks = new LinkedList<String>();
	/**
	 * Paths gathered by update() during the current parse.
	 */
	private List<String> backupTracks = new LinkedList<String>();
	
	public iTunesParserJob(File file, String namespace, DBService db, Playlist pl, MediaFile.Source source, boolean md5OnFile) {
		super(db, iTunesParserJob.class.getName(), namespace, md5OnFile);
		itunesFile = file;
		this.db = db;
		playlist = pl;
		log.info("Job instantiated");
	}

	/**
	 * Retrieve avaliable playlists.
	 * @return playlists as list of String
	 */
	public List<String> getPlaylists() {
		// Names come from the latest parser; before any parse, an empty list is returned.
		if (itunesParser != null) {
			return itunesParser.getCustomPlaylists();
		}
		return new ArrayList<String>();
	}
	
	/**
	 * Retrieve tracks of given playlist
	 * 
	 * @param plName name of playlist to be loaded
	 * @return list of tracks path
	 */
	public List<String> getTracksByPlaylist(String plName) {
		if (this.itunesParser != null) {
			return this.itunesParser.getTracksByPlaylist(plName);
		}
		return new ArrayList<String>();
	}

	@Override
	public void start() {
		this.stopped = false;
		this.running = true;
		
		try {
			// On either failure the error is fired globally and start() returns with running
			// false, before any parse or monitor.
			mediaFileMap = playlist.getMediaFilesHashesMap(false);
		} catch (ServiceException e) {
			log.error("Error retrieving media_files map", e);
			e.fireGlobally();
			this.running = false;
			return;
		} catch (LoginException e) {
			log.error("Login error");
			e.fireGlobally();
			this.running = false;
			return;
		}
		
		log.info(new StringBuilder("is starting for ").append(itunesFile.getAbsolutePath()).toString());
		if(stopped) return;
		
		boolean parsed = false;
		try {
			if(this.shouldBeParsed(itunesFile, true)) {
				parseFile(itunesFile);
				// After the first parse, the paths gathered by update() become the previous set
				// that the first file change compares against.
				backupPreviousTracks.addAll(backupTracks);
				backupTracks.clear();
				parsed = true;
			}
		} catch(IOException ioe) {
			// A failed parse warns the user and marks the job stopped, so start() returns before
			// the deletion pass and before any monitor is set up.
			log.error(new StringBuilder("Error while parsing file: ")
				.append(itunesFile.getAbsolutePath()).toString(), ioe);
			IAbxApplication.getApplication().notifyMessage(
					Texts.error_parsing_itunes_file, true, IAbxApplication.MSG_TYPE.WARN);
			stopped = true;
			this.running = false;
		}
		
		if(stopped) return;
		// only a parse touches the tracks still there: unparsed, every row would look deleted
		if(parsed) searchFileDeletedByParsedFolder();
		
		if(!this.hasBeenNotified) {
			// Playlist sync and timestamp saving run only while hasBeenNotified is false;
			// parseFile resets it to false before each parse.
			Utils.syncPlaylists(db, this);
			updateFolders();
		}
		
		// The monitor watches a directory, so the observer is placed on the parent folder; the
		// filter admits only the library file's absolute path.
		fileObserver = new FileAlterationObserver(itunesFile.getParentFile(), new FileFilter() {
			public boolean accept(File file) {
				return file.getAbsolutePath().equals(itunesFile.getAbsolutePath());
			}
		});
		fileObserver.addListener(this);
		fileMonitor.addObserver(fileObserver);
		try {
			fileMonitor.start();
		} catch (Exception e) {
			log.error(new StringBuilder("FileMonitor started on ").append(itunesFile.getAbsolutePath()).toString(), e);
			String message = Texts.get(Texts.error_filemonitor_not_started, itunesFile.getAbsolutePath());
			IAbxApplication.getApplication().notifyMessage(message, true, IAbxApplication.MSG_TYPE.WARN);
		}
	}
	
	@Override
	public void stop() {
		if(itunesParser != null) {
			// The parser reads its volatile stopped flag before each track, so a parse in progress
			// ends at the next track.
			itunesParser.stopped = true;
		}
		
		try {
			fileMonitor.removeObserver(fileObserver);
			fileMonitor.stop();
		} catch(IllegalStateException ise) {
			log.warn("Monitor is not running, silently fail");
		} catch(Exception e) {
			log.warn("An error occurred while stopping monitor", e);
		}
		
		this.running = false;
		this.stopped = true;
	}
	
	@Override
	public boolean isRunning() {
		// Also counts as running while the parser's parsing flag is set.
		return (this.running || (this.itunesParser != null && this.itunesParser.parsing));
	}
	
	@Override
	public List<MediaFile> getMediaFileMap() {
		return mediaFileMap;
	}
	
	/** updating folder check/last modified time */
	public void updateFolders() {
		// Saves the timestamp with the track count of the last parse, and only when that parser
		// was not stopped, so a parse cut short saves nothing.
		if(itunesParser != null && !itunesParser.stopped) {
			_saveFolderTimestamp(itunesFile, itunesParser.getTracks().size(), true);
		}
	}
	
	private void parseFile(File file) throws IOException {
		// The old parser is detached and stopped first, so its notifications no longer reach
		// update().
		if(itunesParser != null) {
			itunesParser.deleteObserver(this);
			itunesParser.stopped = true;
			itunesParser = null;
		}
		itunesParser = new iTunesSimpleParser(file);
		itunesParser.addObserver(this);
		try {
			hasBeenNotified = false;
			// Runs synchronously: update() is called for each track during this call.
			itunesParser.parse();
		} catch (Exception e) {
			log.error(new StringBuilder("Error while parsing file: ")
				.append(file.getAbsolutePath()).toString(), e);
			// a parse that failed, even partway, is no list of the library's tracks
			throw new IOException(e);
		}
	}
	
	private void searchFileDeletedByParsedFolder() {
		SchemaVersion version = this.db.getCurrentVersion();
		long lastOperTime = version.getLastRunningTime();
		List<MediaFileTable> mediaTables = this.db.findAllMediaFilesBeforeTime(lastOperTime);
		for(MediaFileTable mediaTable : mediaTables) {
			// Only rows whose ref file equals this library's absolute path are reported.
			if(itunesFile.getAbsolutePath().equals(mediaTable.getRefFile())) {
				MediaObject mObj = new MediaObject(new File(mediaTable.getFullpath()), MediaObject.State.deleted);
				setChanged();
				notifyObservers(mObj);
			}
		}
	}
	
	/**
	 * Notify deleted files.
	 */
	private boolean notifyDeletedFiles() {
		String actualFilePath, filePath;
		                       
		// Example: previous [a, b, c] and current [A, c]; a matches A ignoring case and c matches
		// c, so both are removed, and b is left to be reported deleted. Breaking right after each
		// removal keeps the cached previousCount from being used past the shrunken list.
		for(int i=0, trackCount=backupTracks.size(); i<trackCount; i++) {
			actualFilePath = backupTracks.get(i);
			for(int j=0, previousCount=backupPreviousTracks.size(); j<previousCount; j++) {
				filePath = backupPreviousTracks.get(j);
				if(actualFilePath.equalsIgnoreCase(filePath)) {
					backupPreviousTracks.remove(j); // remove because already in table
					break;
				}
			}
		}
		
		for(int j=0, previousCount=backupPreviousTracks.size(); j<previousCount; j++) {
			filePath = backupPreviousTracks.get(j);
			MediaObject mObj = new MediaObject(new File(filePath), MediaObject.State.deleted);
			setChanged();
			notifyObservers(mObj);
		}
		
		// Always returns true.
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart(FileAlterationObserver observer) {	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDirectoryCreate(File directory) {	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDirectoryChange(File directory) {	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDirectoryDelete(File directory) { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFileCreate(File file) {
		// The filter admits only the library file, so this fires only when that file reappears; it
		// is only logged.
		log.info("Strange, file has been created O.o");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFileChange(File file) {
		try {
			// Any change reparses the whole file, refilling backupTracks through update().
			parseFile(itunesFile);
		} catch(IOException ioe) {
			log.error(new StringBuilder("Error while parsing file: ")
				.append(itunesFile.getAbsolutePath()).toString(), ioe);
			IAbxApplication.getApplication().showToolTipNotification(
				null, Texts.error_parsing_itunes_file, true);
			// nothing is saved or reported deleted; the next change parses the file again
			backupTracks.clear();
			return;
		}
		
		if(!this.hasBeenNotified) {
			Utils.syncPlaylists(this.db, this);
			updateFolders();
		}
		// Paths seen before and missing now are reported deleted; the current paths then become
		// the previous set.
		notifyDeletedFiles();
		backupPreviousTracks.clear();
		backupPreviousTracks.addAll(backupTracks);
		backupTracks.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFileDelete(File file) {
		log.info("Strange, file has been deleted O.o");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStop(FileAlterationObserver observer) { }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(Observable job, Object objSong) {
		// Once the job is stopped, songs still arriving from the parser are dropped.
		if(stopped) {
			log.warn("Job has been stopped");
			return;
		}
		Song song = (Song) objSong;
		File file = song.getFile();
		
		if(!file.exists()) {
			log.error(new StringBuilder("File not exists: ").append(file.getAbsolutePath()).toString());
			return;
		}
		if(!checkMediaType(file, false)) {
			log.warn(new StringBuilder("File is not supported: ").append(file.getAbsolutePath()).toString());
			return;
		}
		
		// The path is recorded only for existing, supported files, before fileFound, so the next
		// comparison covers every track this parse accepted.
		backupTracks.add(file.getAbsolutePath());
		// No folder is passed; the song's library metadata goes along with the file.
		fileFound(null, file, song);
	}

	@Override
	public MediaFileTable getMediaFileTableFromDatabase(String path, String filename) {
		// The path given here is the full file path, so it alone is looked up.
		return this.db.findByFullPath(path);
	}
	
	@Override
	public String calculateRefPath(File file) {
		// The ref path is the track's own parent folder, not the library file's.
		return file.getParentFile().getAbsolutePath();
	}
} // iTunesParserJob
