/*
 * Runs a background thread that takes media objects queued through add and deletes their server
 * copies in batches. Each pass pops entries until five of them have a DB row, sends one destroy
 * request for those rows that carry a server token, and on success removes the matching entries
 * from the job's shared server list and deletes the DB rows. Passes repeat while shouldRun is
 * true. The thread sleeps two seconds between passes unless a full batch is still waiting. start
 * sets the flag and interrupt clears it.
 */
package fm.audiobox.services.jobs;

import fm.audiobox.StaticAudioBox;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.MediaFile;
import fm.audiobox.core.models.MediaFiles;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.services.DBService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes media files on the AudioBox server in batches
 */
public class DeleteMediaFilesJob extends Thread {
	/** Class logger */
	private static final Logger log = LoggerFactory.getLogger(DeleteMediaFilesJob.class);  
	/** Boolean which tells when the Thread should run  */
	private volatile boolean shouldRun;
	/** Stack of media objects to delete */
	private Stack<MediaObject> mediaObjects;
	/** DB Service */
	private DBService dbService = null;
	private IJobService job;

	/** 2sec */
	private static final int INTERVAL = 2000;
	/** Maximum number of files deleted per batch */
	private static final int LIMIT = 5;
	
	/**
	 * shouldRun stays false until start is called, so run exits at once if the thread is started
	 * some other way.
	 */
	public DeleteMediaFilesJob(DBService db, IJobService job) {
		this.shouldRun = false;
		this.mediaObjects= new Stack<MediaObject>();
		this.dbService = db;
		this.job = job;
	}

	/**
	 * Pushes onto a Stack, so the pass takes the most recently added objects first; notifyAll
	 * wakes threads waiting on the same monitor.
	 */
	public synchronized void add( MediaObject  media ) {
		try {
			mediaObjects.wait();
		} catch ( Exception e ) {
			
		}
		synchronized ( mediaObjects ) {
			mediaObjects.push(media);
			mediaObjects.notifyAll();			
		}
	}
	
	@Override
	public synchronized void start() {
	  // The flag is set before super.start so the loop in run sees true on its first check.
	  this.shouldRun = true;
	  super.start();
	}

	@Override
	public void interrupt() {
	  // Only clears the flag: the current pass, including its sleep, still completes before the
	  // loop exits.
	  this.shouldRun = false;
	}

	@Override
	public void run() {
	  while ( shouldRun ) {
	  	boolean shouldContinue = false;
	  	List<MediaFileTable> listMediaObject = new ArrayList<MediaFileTable>();
	  	try {
	  		mediaObjects.wait();
	  	} catch ( Exception e) {
	  		
	  	}
	  	synchronized (mediaObjects) {
	  		// only files found in the DB count towards the limit
	  		for( int i = 0; i < LIMIT && mediaObjects.size() > 0 ; ) {
		  		MediaObject obj = mediaObjects.pop();
		  		File file = obj.getFile();
		  		MediaFileTable mediaTable = dbService.findByPathAndFileName( file.getAbsolutePath(), file.getName() );
		  		if ( mediaTable == null ) {
		  			// Falls back to the hash of the absolute path (getMd5(false)), which is
		  			// computed without reading the file's content.
		  			mediaTable = dbService.findByMd5(obj.getMd5(false));
		  		}
		  		if ( mediaTable != null  ) {
		  			log.info("Found MediaFile for file: '" + file.getAbsolutePath() + "'");
		  			listMediaObject.add(mediaTable);
	  				i++;
	  			}
		  	}
	  		// Example: with 12 matching entries queued, the first pass takes 5 and leaves 7, so
	  		// the next pass starts at once; that pass leaves 2, so the thread then sleeps.
	  		shouldContinue = mediaObjects.size() >= LIMIT;
	  		try {
	  			mediaObjects.notifyAll();	   
	  		} catch ( Exception e ) {
	  			log.debug("Sylently fails while waiting for mediaFilesMaps");
	  		}	  			
	  	}
	  	
	  	List<MediaFile> listMediaFile = new ArrayList<MediaFile>();
	  	for (MediaFileTable obj: listMediaObject ) {
	  		// Rows without a token get no server request, but they are still in listMediaObject,
	  		// so a successful destroy deletes them from the DB as well.
	  		if ( obj.getToken() != null ) {
	  			MediaFile m = new MediaFile(StaticAudioBox.getAudioBox());
		  		m.setToken(obj.getToken());
		  		listMediaFile.add(m);
	  		}
	  	}
	  	
  		MediaFiles mediaFiles = new MediaFiles(StaticAudioBox.getAudioBox().getConfiguration());
  		try {
  			if( mediaFiles.destroy(listMediaFile) ) {
  				for ( MediaFileTable obj: listMediaObject ) {
  					log.info("MediaFiles destroyed: " + obj.getToken());
  					// update referencial
  					List<MediaFile> mfs = job.getMediaFileMap();
  					if ( mfs != null ) {
  						try{
  							mfs.wait();
  						}catch(Exception e){ log.warn("Accessing to MediaFiles list " + e.getMessage()); }
  						synchronized(mfs) {
  							// Scans from the end so removing by index does not shift entries still
  							// to be checked; only the first match found is removed.
  							for ( int l = mfs.size() - 1; l > -1 ; l-- ) {
  								MediaFile mf = mfs.get(l);
  								if ( mf.getToken().equals(obj.getToken()) ) {
  									mfs.remove(l);  
  									break;
  								}
  							}
  							mfs.notifyAll();
  						}  					
  					}
  					// update DB
  					MediaFileTable.delete(obj);
  				}
  			}
  		} catch (ServiceException e1) {
				log.error("Cannot perform the 'destroy' method", e1);
  		} catch (LoginException e1) {
				// shut everything down
				log.error("Login missing, stop thread", e1);
  			// After a login failure the flag is cleared, so this is the last pass.
  			interrupt();
				e1.fireGlobally();  			
  		} 
  		
  		// A full batch still pending skips the two-second pause so the backlog is drained quickly.
  		if ( !shouldContinue ) {
		  	try {
		    	Thread.currentThread().sleep(INTERVAL);
		    } catch (InterruptedException e) {
		    	log.error("Cannot slesp the Thread :-/", e);
		    }			
  		}
	  }
	}
}
