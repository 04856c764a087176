/*
 * Keeps the media database in step with a folder tree. start() first walks the tree, passing files
 * to the inherited fileFound and reporting stale rows to observers as deleted. It then prunes
 * folder rows, saves folder timestamps, and hands the tree to a polling monitor whose callbacks
 * carry on the same work. The walk fills folderList and parsedFolder, and the later steps of
 * start() read them, so those steps must run in that order. updateFolders empties folderList,
 * which the monitor's directory callbacks then refill. stopped is checked between steps and inside
 * loops, so stop() can cut a run short.
 */
package fm.audiobox.services.jobs.folderWatcher;

import fm.audiobox.IAbxApplication;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.MediaFile;
import fm.audiobox.core.models.Playlist;
import fm.audiobox.i18n.Texts;
import fm.audiobox.models.FolderTable;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.models.SchemaVersion;
import fm.audiobox.services.DBService;
import fm.audiobox.services.jobs.AbstractJobService;
import fm.audiobox.services.jobs.MediaObject;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class FolderWatcherJob extends AbstractJobService implements FileAlterationListener, Serializable {

	/** default serial version UID. */
	private static final long serialVersionUID = 1L;
	
	public static final String SERVICE_TYPE = "folder_watcher";
	
	private File rootFolder;
	/**
	 * Holds every folder the walk finished, children before parents, so for root A holding
	 * subfolder B the list ends B, A; the monitor's directory callbacks also add to it.
	 */
	private List<File> folderList = new ArrayList<File>();
	/**
	 * Holds the walked folders whose own files were handed to fileFound, that is, those
	 * shouldBeParsed accepted; it is emptied at the end of the deletion pass.
	 */
	private List<File> parsedFolder = new ArrayList<File>();
	/**
	 * Once started, the monitor polls every 10000 ms on its own thread and calls this listener
	 * through the observer.
	 */
	private FileAlterationMonitor fileMonitor = new FileAlterationMonitor(10000);
	private FileAlterationObserver fileObserver;
	private Playlist playlist;
	private MediaFile.Source source = MediaFile.Source.cloud;
	/**
	 * stopped is set only by stop() and ends the walk and start() early; running goes false when
	 * the media-file map cannot be loaded or when stop() is called.
	 */
	private boolean stopped = false;
	private boolean running = false;
	
	public FolderWatcherJob(File folder, String namespace, DBService db, Playlist pl, MediaFile.Source fileSource, boolean md5Onfile) {
		super(db, FolderWatcherJob.class.getName(), namespace, md5Onfile);
		rootFolder = folder;
		this.db = db;
		this.source = fileSource;
		playlist = pl;
		log.info("Job instantiated");
	}
		
	/**
	 * Retrieve avaliable playlists.
	 * @return playlists as list of String
	 */
	public List<String> getPlaylists() {
		// Returns a new empty list on each call.
		return new ArrayList<String>();
	}
	
	/**
	 * Retrieve tracks of given playlist
	 * 
	 * @param plName name of playlist to be loaded
	 * @return list of tracks path
	 */
	public List<String> getTracksByPlaylist(String plName) {
		// Returns a new empty list whatever name is given.
		return new ArrayList<String>();
	}
	
	@Override
	public void start() {
		this.stopped = false;
		this.running = true;
		
		try {
			// The inherited mediaFileMap is loaded before any file is examined; on either failure
			// the error is fired globally and start() returns with running false, so no walk or
			// monitor follows.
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
		
		log.warn(new StringBuilder("is starting for ").append(rootFolder.getAbsolutePath()).toString());
		if(stopped) return;
		
		/** we must check content and subfolder */
		loopFolder(rootFolder);
		if(stopped) return;
		
		/** now search deleted files in parsed folders */
		List<String> allParsedFolderPaths = new ArrayList<String>();
		// Folders whose contents were re-read: a database row in one of them still dated before
		// the last run was not met again and counts as deleted.
		for(File folder : parsedFolder) {
			allParsedFolderPaths.add(this.db.refPathByFile(folder, false));
		}
		/** check also folders stored in database but not found anymore */
		List<String> pathToBeExcluded = new ArrayList<String>();
		for(File folder : folderList) {
			pathToBeExcluded.add(this.db.refPathByFile(folder, false));
		}
		// Folder rows whose paths the walk did not meet are added as well, so files under a
		// vanished folder are also reported deleted.
		List<FolderTable> foldersTable = this.db.findFoldersNotIn(pathToBeExcluded);
		for(FolderTable folder : foldersTable) {
			allParsedFolderPaths.add(folder.getFullpath());
		}
		searchFileDeletedByParsedFolder(allParsedFolderPaths);
		foldersTable.clear();
		pathToBeExcluded.clear();
		allParsedFolderPaths.clear();
		parsedFolder.clear();
		if(stopped) return;
		
		/** now delete folder table record that not exist anymore */
		deleteFolder(folderList);
		
		// Timestamps are saved only while the inherited hasBeenNotified flag is false.
		if(!this.hasBeenNotified) {
			updateFolders();
		}
		if(stopped) return;
		
		/** when finished start the monitor */
		fileObserver = new FileAlterationObserver(rootFolder, this.getFilter(true), IOCase.INSENSITIVE);
		fileObserver.addListener(this);
		fileMonitor.addObserver(fileObserver);
		// If the monitor fails to start, running stays true and the user gets a warning naming the
		// folder.
		try {
			fileMonitor.start();
		} catch (Exception e) {
			log.error(new StringBuilder("FileMonitor started on ").append(rootFolder.getAbsolutePath()).toString(), e);
			String message = Texts.get(Texts.error_filemonitor_not_started, rootFolder.getAbsolutePath());
			IAbxApplication.getApplication().notifyMessage(message, true, IAbxApplication.MSG_TYPE.WARN);
		}
		
	} // start
	
	/**
	 * Loop folder and its subfiles
	 * @param folder
	 */
	private void loopFolder(File folder) {
		
		// Parse files only in folders that have been touched
		boolean parseFiles = this.shouldBeParsed(folder, false);
		if(parseFiles) {
			log.debug(new StringBuilder("Folder '").append(folder.getAbsolutePath()).append("' will be parsed").toString());
		} else {
			log.warn(new StringBuilder("Folder '").append(folder.getAbsolutePath()).append("' *won't be parsed* because is untouched").toString());
		}
		// listFiles returns null if the folder cannot be read; the folder is then left out, as a
		// stopped walk leaves it, and parsed again next run.
		File[] files = folder.listFiles(this.getFilter(true));
		if(files == null) return;
		
		// The walk is depth-first: each subfolder is fully walked before the next entry of this
		// folder.
		for(File file : files) {
			
			if(stopped) break;
			
			if(file.isDirectory()) {
				loopFolder(file);
			} else {
				if(parseFiles) {
					this.fileFound(folder, file, null);
				}
			}
		} // loop
		// A folder left by a stop is recorded in neither folderList nor parsedFolder.
		if(stopped) return;
		
		folderList.add(folder);
		if(parseFiles) {
			parsedFolder.add(folder);
		}
	}
	
	/**
	 * Candidate rows are those last updated before the running time stored in the schema version.
	 * Each candidate whose ref path is in the given list, matched as an exact string by
	 * List.contains, goes to observers as a deleted MediaObject.
	 */
	private void searchFileDeletedByParsedFolder(List<String> _foldersToBeChecked) {
		SchemaVersion version = this.db.getCurrentVersion();
		long lastOperTime = version.getLastRunningTime();
		List<MediaFileTable> mediaTables = this.db.findAllMediaFilesBeforeTime(lastOperTime);
		for(MediaFileTable mediaTable : mediaTables) {
			if(_foldersToBeChecked.contains(mediaTable.getRefPath())) {
				MediaObject mObj = new MediaObject(new File(mediaTable.getFullpath()), MediaObject.State.deleted);
				setChanged();
				notifyObservers(mObj);
			}
		}
	}
	
	private void deleteFolder(List<File> listFolders) {
		// Ref paths are collected per folder; if stopped, the paths gathered so far are still
		// passed to deleteFolderNotIn.
		File[] folders = new File[listFolders.size()];
		listFolders.toArray(folders);
		
		List<String> paths = new ArrayList<String>();
		for(File f : folders) {
			if(stopped) break;
			paths.add(this.db.refPathByFile(f, false));
		}
		this.db.deleteFolderNotIn(paths);
	}
	
	@Override
	public void stop() {
		// Set first, so any loop that checks it ends at its next check.
		this.stopped = true;
		try {
			fileMonitor.removeObserver(fileObserver);
			fileMonitor.stop();
		} catch(IllegalStateException ise) {
			log.warn("Monitor is not running, silently fail");
		} catch(Exception e) {
			log.warn("An error occurred while stopping monitor", e);
		}
		this.running = false;
	}

	@Override
	public boolean isRunning() {
		return this.running;
	}

	/**
	 * Builds a filter that delegates each file to the inherited checkMediaType with the given
	 * flag.
	 */
	private FileFilter getFilter(final boolean wantsFolders) {
		return new FileFilter() {
			@Override
			public boolean accept(File file) {
				return FolderWatcherJob.this.checkMediaType(file, wantsFolders);
			}
		};
	}
	
	/** updating folder check/last modified time */
	public void updateFolders() {
		log.info("Complete job; save the folder lastModifiedDate");
		// folderList is snapshotted and then cleared, so folders the monitor queues afterwards
		// start a fresh list.
		File[] folders = new File[folderList.size()];
		folderList.toArray(folders);
		folderList.clear();
		
		File _rootFolder = null;
		
		for(File folder : folders) {
			if(stopped) break;
			
			// The root is recognised by absolute path and held back, so its timestamp is written
			// after those of the other folders reached before any stop.
			if(folder.getAbsolutePath().equals(rootFolder.getAbsolutePath())) {
				_rootFolder = rootFolder;
			} else {
				_saveFolderTimestamp(folder, 0l, false);
			}
		}
		if(_rootFolder != null) {
			_saveFolderTimestamp(_rootFolder, 0l, false);
		}
	}

	@Override
	public MediaFileTable getMediaFileTableFromDatabase(String path, String filename) {
		// Looks the file up by its parent's ref path and its file name.
		return this.db.findByPathAndFileName(path, filename);
	}
	
	@Override
	public String calculateRefPath(File file) {
		// Uses the same refPathByFile call that start() uses for folders, so ref paths of files
		// and folders are built the same way.
		return this.db.refPathByFile(file, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDirectoryChange(File folder) {
		// Changed or created folders are only queued; their timestamps are saved at the next
		// updateFolders call.
		folderList.add(folder);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDirectoryCreate(File folder) {
		folderList.add(folder);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDirectoryDelete(File folder) {
		// A deleted folder's row is removed at once, by its ref path.
		List<String> paths = new ArrayList<String>();
		paths.add(this.db.refPathByFile(folder, false));
		this.db.deleteFolderIn(paths);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFileChange(File file) {
		// search the file in database
		if(file.exists() && !file.isDirectory()) {
			fileFound(file.getParentFile(), file, null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFileCreate(File file) {
		// search the file in database
		if(file.exists() && !file.isDirectory()) {
			fileFound(file.getParentFile(), file, null);
		}	
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFileDelete(File file) {
		// The path no longer exists, so File.isDirectory returns false and every such deletion is
		// reported to observers.
		if(!file.isDirectory()) {
			log.info(new StringBuilder("File deleted: '").append(file.getAbsolutePath()).append("'").toString());
			setChanged();
			notifyObservers(new MediaObject(file, MediaObject.State.deleted));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart(FileAlterationObserver observer) {}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStop(FileAlterationObserver observer) {}

} // FolderWatcherJob
