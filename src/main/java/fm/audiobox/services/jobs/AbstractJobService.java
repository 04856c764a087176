package fm.audiobox.services.jobs;

import fm.audiobox.StaticAudioBox;
import fm.audiobox.core.models.MediaFile;
import fm.audiobox.core.models.MediaFiles;
import fm.audiobox.models.FolderTable;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.services.DBService;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for jobs that scan local folders and compare found files with the local DB and the server
 * list, notifying observers with a MediaObject for each file needing work.
 */
public abstract class AbstractJobService extends Observable implements IJobService {
	/** Class logger */
	protected Logger log;
	/** To mark the end the job */
	protected boolean hasBeenNotified = false;
	
	protected DBService db;
	/** List of file that already exist on the server, populated from a get request */
	protected MediaFiles  mediaFileMap;
	/** List of file extension we are looking for */
	protected List<String> extensions;

	protected boolean md5OnFile = true;

	public AbstractJobService(DBService db, String className, String namespace, boolean md5OnFile) {
		this.log = LoggerFactory.getLogger(className + " (" + namespace + ")");
		this.db = db;
		/// extensions
		String extensionsStr = StaticAudioBox.getCurrentUser().getAcceptedExtensions();
		// The accepted extensions are split on commas only, so spaces around an entry stay part of
		// it and such an entry will not match getExtension's result.
		extensions = Arrays.asList(extensionsStr.split(","));
		this.md5OnFile = md5OnFile;
	}
	
	public synchronized List<MediaFile> getMediaFileMap() {
		return this.mediaFileMap;
	}
	
	/**
	 * A file found by path with the same md5 and with a server token is not notified. A file found
	 * only by md5 is treated as moved: the row is updated and nothing is sent. Any other file is
	 * notified with state created, modified or noop.
	 */
	protected void fileFound(File folder, File file, Song song) {
	  log.info("File found: " + file.getAbsolutePath());
	  
  	MediaObject mObj = new MediaObject(file, MediaObject.State.noop);
  	mObj.setSong(song);
  	String md5 = mObj.getMd5(md5OnFile);
  	String filePath = file.getAbsolutePath();
  	String filename = file.getName();
  	boolean shouldBeUpdated = false;
  	boolean pathChanged = false;
  	
  	// check if it already exists localy (path + query)
  	MediaFileTable mft = getMediaFileTableFromDatabase(filePath, filename);
  	if ( mft == null  ) {
  		// Set even when the md5 lookup then finds nothing; the mft == null branch below takes
  		// precedence in that case.
  		pathChanged = true;
  		// not found by path, so look it up by md5
  		mft = db.findByMd5(md5);
  		if ( mft == null ) {
  			shouldBeUpdated = true;
  		} else {
  			shouldBeUpdated = false;
  		}
  	} else {
  		shouldBeUpdated = !mft.getMd5().equals(md5);;
  	}
  	
  	// Search if file exists in MediaFile object; the delete job removes from it under its lock
  	synchronized ( mediaFileMap ) {
  		int l = mediaFileMap.size();
  		for ( int i = 0; i < l; i++ ) {
  			MediaFile mf = mediaFileMap.get(i);
  			if ( mf.getHash().equals(md5) ) {
  				mObj.setToken(mf.getToken());
  				break;
  			}
  		}
  	}
  	
  	if ( mft == null ) {
  		mObj.setState(MediaObject.State.created);
  		// Already on the server, so it only needs a local row, not an upload.
  		if ( mObj.getToken() != null ){
  			mObj.setState(MediaObject.State.noop);			
  		}
  		mft = db.createMediaFile();
  		log.info("File has been mark as *" + mObj.getState().toString() +"*");;
  	} else  if ( pathChanged || shouldBeUpdated )  {
  		// Logs the state before it is changed to modified, so the log shows the earlier state.
  		log.info("File has been mark as *" + mObj.getState().toString() +"*");;
  		mObj.setState(MediaObject.State.modified);
  		mft.setMd5(mObj.getMd5(md5OnFile));
  		mft.setFileName(mObj.getFile().getName());
  		mft.setFullpath(mObj.getFile().getAbsolutePath());
  		String refPath = calculateRefPath(mObj.getFile());
  		mft.setRefPath(refPath);
  		mft.setLastModifiedDate(mObj.getFile().lastModified());
  	
  		MediaFileTable.update(mft, mft.getToken());
  		
  		// Only a path change with identical content stops here; changed content goes on to be
  		// notified.
  		if ( !shouldBeUpdated ) {
  			// File has been moved, nothing more to do
  			return;
  		}
  	} else {
  		// Found by path with the same md5: only the operation time is touched.
  		MediaFileTable.updateOperationTime(mft);
  		if ( mObj.getToken() != null ) {
  			log.info("File " + file.getAbsolutePath() + " won't notified because it already exists both on server and db");
  			return;
  		}
  	}
  	
  	if ( song != null ) {
  		mft.setRefFile(song.itunesFile);
  	}
  	
  	mObj.setMediaFileTable(mft);
  	
  	// setChanged is required or Observable.notifyObservers does nothing.
  	setChanged();
  	notifyObservers(mObj);
  	
  	hasBeenNotified = true;
	}
	/**
	 * Check the lastModifiedTime of a folder, compare it with the DB to decide if
	 * it should be parsed or not
	 * 
	 * @param folder the folder to be tested
	 */
	protected boolean shouldBeParsed(File folder, boolean withFile) {
		log.debug("Check lastModifiedDate of '" + folder.getAbsolutePath() + "'");
		// Compared in whole seconds, matching the value stored by _saveFolderTimestamp.
		long lastModifiedDate = folder.lastModified() / 1000;
		String path = folder.getAbsolutePath();
		FolderTable folderTable = db.findFolder(path, withFile); 
		if ( folderTable != null) {
			// Strictly greater, so a folder saved with the +1 below is skipped until its time
			// moves past it.
			boolean result = lastModifiedDate > folderTable.getLastModifiedDate();
			log.info("Folder '" + folder.getAbsolutePath() + "' will be parsed? " + result);
			return result;
		} else {
			log.info("Folder not found into DB " + folder.getAbsolutePath());
			// Unknown folders are always parsed.
			return true;
		}
	}
	
	/**
	 * Save the folder last modified date into the DB
	 * 
	 * @param folder the folder which time must be saved
	 */
	protected void _saveFolderTimestamp(File folder, long numberOfFile, boolean withFile) {
		log.debug("testing '" + folder.getAbsolutePath() + "'");
		FolderTable f = db.findFolder(folder.getAbsolutePath(), withFile);
		if ( f == null ) {
			log.info("folder doesn't exist, instanciate an new one");
			f = db.createFolder();
			f.setFullpath(db.refPathByFile(folder, withFile));
		}
		// One second added so a folder whose time has not changed compares as not newer; e.g.
		// mtime 1000 s is stored as 1001.
		f.setLastModifiedDate(folder.lastModified()/1000 + 1);
		f.setNumberOfFiles(numberOfFile);
		
		log.info("folder is being saved '" + folder.getAbsolutePath() + "'");
		if ( !FolderTable.save(f) ) {
			log.warn("folder '" + folder.getAbsolutePath() + "' cannot be saved");
		}
	}

	/**
	 * Ensure the file is an accepted file and not an hidden one
	 * 
	 * @param file the file to be checked
	 * @param wantsFolders to enable the check for folders as well as audioFiles
	 * 
	 * @return true if this file is accepted
	 */
	protected boolean checkMediaType(File file, boolean wantsFolders) {
		// Directories pass only when folders are wanted; otherwise they go through the extension
		// test like files.
		if (file.isDirectory() && wantsFolders) {
			return true;
		}
		if ( file.isHidden() ) {
		  return false;
		}
		String ext = getExtension(file);
		return extensions.contains(ext);
	}
	/**
	 * Extract the extension from the file
	 * 
	 * @param file the file which extension should be extracted
	 * 
	 * @return the extension (without dot) or an empty string when the name has no dot
	 */
	protected String getExtension(File file) {
		String fileName = file.getName();
		// what follows the last dot, whatever its length: "a.mp3" gives "mp3", "x.aa" gives "aa"
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}
}
