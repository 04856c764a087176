/*
 * Runs an upload service over a folder or an iTunes source. init opens a DBService beside the
 * folder, picks a parser or folder-watcher job and starts that job on its own thread. Each
 * MediaObject the job reports is queued as an AsyncUploader on a JobManager with 10 slots. Each
 * AsyncUploader resolves the file's DB row, fills a MediaFile, uploads it unless a known token can
 * be reused, then stores the token in the DB. When the manager reports END_LOADING, playlists and
 * folders are synced; destroy stops the job and the manager and releases the DB connection.
 */
package fm.audiobox.services;

import fm.audiobox.IAbxApplication;
import fm.audiobox.StaticAudioBox;
import fm.audiobox.StaticReport;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.MediaFile;
import fm.audiobox.core.models.MediaFiles;
import fm.audiobox.core.models.Playlist;
import fm.audiobox.core.observables.Event;
import fm.audiobox.i18n.Texts;
import fm.audiobox.interfaces.IConfiguration;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.services.jobs.IJobService;
import fm.audiobox.services.jobs.MediaObject;
import fm.audiobox.services.jobs.folderWatcher.FolderWatcherJob;
import fm.audiobox.services.jobs.itunes.iTunesParserJob;
import fm.audiobox.sync.util.JobManager;
import fm.audiobox.sync.util.JobTask;

import java.io.File;
import java.sql.SQLException;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UploaderService which uploads media files found by a job and saves them into the sync DB.
 */
public class UploaderService implements IService {

	private static final Logger log = LoggerFactory.getLogger(UploaderService.class);

	private JobManager manager;
	private DBService dbService;
	private IJobService job;
	private File folder;

	private Playlist playlist;

	public String getServiceName() {
		return UploaderService.class.getSimpleName();
	}

	/**
	 * Returns null on success, otherwise an Error carrying the message. The folder must exist; a
	 * plain file keeps its DB in its parent directory, but the folder-watcher path rejects
	 * anything that is not a directory.
	 */
	public fm.audiobox.core.models.Error init(File folder, Playlist pl) {
		String error_msg = null;
		this.playlist = pl;
		if ( folder != null && folder.exists() ) {
			this.folder = folder;

			try {
				File db_folder = folder.isDirectory() ? folder : folder.getParentFile();
				this.dbService = new DBService(db_folder, getDBFileName());

				if( "itunes".equals( StaticAudioBox.getUploadServiceType() ) ) {
					this.job = new iTunesParserJob(this.folder, "uploader", this.dbService, pl, MediaFile.Source.cloud, true);
				}

				// Also covers any type other than "itunes", because the job is still null at this
				// point.
				if( "folder_watcher".equals( StaticAudioBox.getUploadServiceType() ) || this.job == null ) {
					if (! this.folder.isDirectory())
						throw new ServiceException(Texts.error_invalid_folder_specified);

					this.job = new FolderWatcherJob(this.folder, "uploader", this.dbService, pl, MediaFile.Source.cloud, true);
				}

				// The observer reads the manager field only when an update arrives, which is why
				// it can be registered before the manager is created.
				this.job.addObserver( new Observer() {
					public void update(Observable observable, Object data) {
						final MediaObject mediaObject = (MediaObject) data;
						String name = "Upload";
						manager.execute( new AsyncUploader(name, mediaObject) );
					}
				});

				// The manager must exist before jobThread starts, or the first reported
				// MediaObject would hit a null manager.
				this.manager = new JobManager(10);
				addObserverToJobManager();

				Thread jobThread = new Thread() {
					@Override
					public void run() {
						job.start();
					}
				};
				jobThread.start();

			} catch (SQLException e) {
				error_msg = Texts.get(Texts.error_db_not_loaded, e.getMessage());
			} catch (ServiceException e) {
				error_msg = e.getMessage();
			}

		} else {
			error_msg = Texts.error_invalid_folder_specified;
		}

		fm.audiobox.core.models.Error error = null;
		if ( error_msg != null ) {
			error = new fm.audiobox.core.models.Error();
			error.setMessage(error_msg);
		}

		return error;
	}


	/**
	 * A live environment gives ".audiobox.fm-syncproduction.db"; any other environment inserts its
	 * toString() between "sync" and ".db".
	 */
	public static String getDBFileName(){
		IConfiguration c = StaticAudioBox.getAudioBox().getConfiguration();
		String env = "production";		//default env
		if( c.getEnvironment() != IConfiguration.Environments.live )		//live is default
			env = c.getEnvironment().toString();
		return new StringBuilder().append(".audiobox.fm-sync").append(env).append(".db").toString();
	}

	
	/**
	 * Reports running while the job runs or while the manager still has unfinished tasks.
	 */
	public boolean isRunning() {
		if ( (this.job != null && this.job.isRunning()) ||
			 (this.manager != null && !this.manager.isCompleted()) )
			return true;
		else
			return false;
	}


	public void destroy() {
		if ( this.job != null ) this.job.stop();

		if ( this.manager != null && !this.manager.isCompleted() )
			this.manager.stop();

		if ( this.dbService != null )
			try {
				this.dbService.releaseConnection();
			} catch (SQLException e) {
				log.error("Error releasing db", e);
			}
	}


	private void addObserverToJobManager() {
		this.manager.addObserver( new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// START_LOADING marks the app as syncing; END_LOADING and ERROR both return it to
				// idle.
				if ( data instanceof Event ) {
					Event event = (Event) data;

					if ( event.state == Event.States.START_LOADING )
						// Started
						IAbxApplication.getApplication().notifySyncing(UploaderService.this);

					else if ( event.state == Event.States.END_LOADING ) {
						// Finished
						log.info("-------- Notifier jobs finished --------");

						// Runs only once every upload task has finished, so the playlist sync sees
						// the tokens saved by those tasks.
						Utils.syncPlaylists(dbService, job);
						job.updateFolders();
						manager.stop();
						IAbxApplication.getApplication().notifyIdling(UploaderService.this);

					} else if ( event.state == Event.States.ERROR )
						IAbxApplication.getApplication().notifyIdling(UploaderService.this);
				}
			}
		});
	}


	/**
	 * Handles one MediaObject: it finds or creates the DB row, uploads or relinks the file, and
	 * saves the resulting token.
	 */
	private class AsyncUploader extends JobTask {

		private MediaObject mediaObject;
		private volatile UploadMediaFileServiceJob uploadServiceJob;

		private AsyncUploader(String name, MediaObject mediaObject) {
			super(name);
			this.mediaObject = mediaObject;
		}

		@Override
		public boolean start() {
			// Only objects in the noop or created state are accepted for processing.
			return (this.mediaObject.getState() == MediaObject.State.noop ||
					this.mediaObject.getState() == MediaObject.State.created );
		}

		@Override
		public synchronized Object doTask() {

			final File file = this.mediaObject.getFile();
			final MediaObject.State currentState = this.mediaObject.getState();
			final MediaFile mediaFile = new MediaFile(StaticAudioBox.getAudioBox());
			final String md5String = this.mediaObject.getMd5(true);

			MediaFileTable mft = this.mediaObject.getMediaFileTable();

			// The lookup order is by md5 in the DB, then by path and name through the job; only if
			// both miss is a new row created.
			if( mft == null ) {
				mft = dbService.findByMd5( md5String );// retrive mft from db (if exists)
				if (mft == null)
					/* Not found by md5: look it up through the job by path and name */
					mft = job.getMediaFileTableFromDatabase(file.getAbsolutePath(), file.getName());
				if (mft == null) {
					/* MediaFile has not been found into DB. We are ok with this;
					 * means we have to create this file, upload it and than save
					 * it into DB	*/
					log.info("MediaFile has not been found into DB: " + file.getName() + " - " + md5String);
					mft = dbService.createMediaFile();
				}
			}

			// Update mft informations (md5, path ..)
			mft.setMd5(md5String);
			mft.setFullpath(file.getAbsolutePath());
			mft.setFileName(file.getName());
			mft.setLastModifiedDate(file.lastModified());
			mft.setRefPath( job.calculateRefPath(file) );
			// The etag joins lastModified and the current time without a separator: lastModified
			// 1000 at time 5000 gives "file-10005000".
			mft.setEtag("file-" + file.lastModified() + System.currentTimeMillis());
			
			this.mediaObject.extractMediaFileData(mft, true);
			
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
			
			boolean already_present_but_to_be_uploaded = false;
			// A noop object that already has a token is a moved file, so its token is reused and
			// nothing is uploaded.
			if ( currentState == MediaObject.State.noop &&
				 this.mediaObject.getToken() != null ) {
				// is already present and the file has been moved
				mediaFile.setToken(this.mediaObject.getToken());

			} else {
				// mediaFile has to be uploaded
				already_present_but_to_be_uploaded = ( currentState == MediaObject.State.noop );
				
				try {
					this.uploadServiceJob = new UploadMediaFileServiceJob();
					this.uploadServiceJob.uploadMediaFile(mediaFile, this.mediaObject.getFile());
					// A failure to add to the job's media file map is only logged, so the DB save
					// still follows.
					try {	job.getMediaFileMap().add(mediaFile);
					} catch (Throwable t) {
						log.warn("MediaFile list is locked");
					}
				} catch (ServiceException e) {
					int status = e.getErrorCode();
					// A 409 status is logged as already uploaded, and the task ends there without
					// saving to the DB.
					if ( status == 409 ) {
						log.warn("MediaFile has already been uploaded, we can continue saving into DB");
						return null;
					}

					log.error("Error while uploading, " + status + " - " +
							mediaFile.toString(), e);
					
					// send log
					StaticReport.report(
							"[UPLOADER] Cannot upload mediafile: " + e.getMessage(),
							e, String.valueOf(status),
							"FILE", file.getAbsolutePath()
					);

					// ritorno perche' il file non e' stato uploadato
					return null;
				} catch (LoginException e) {
					log.error("Invalid login while uploading, " + e.getErrorCode(), e);
					// The login error is fired globally before the task ends, so the rest of the
					// app can see it.
					e.fireGlobally();
					return null;
				}
			}

			// An upload aborted through cancel ends the task before any token is written to the
			// DB.
			if ( this.uploadServiceJob != null && 
				 this.uploadServiceJob.hasBeenAborted() ) {
				log.warn("Upload has been cancelled");
				return null;
			}

			
			//now we can save into the token and the latest md5 in DB
			final String old_token = mft.getToken();
			mft.setToken(mediaFile.getToken());
			boolean result = already_present_but_to_be_uploaded
							 ? MediaFileTable.update(mft, old_token)
							 : MediaFileTable.save(mft);

			if ( result )
				log.debug("Correctly saved into DB: " + mediaFile.getToken() + " - " + mediaObject.getFile().getName());
			else
				log.error("An error occurred while saving mediafile into db");

			return null;
		}

		@Override
		public void stop() {
			// Sets the upload's cancel flag, which the write callback picks up after its next
			// buffer and uses to abort the request.
			super.stop();
			if ( this.uploadServiceJob != null )
				this.uploadServiceJob.cancel();
		}


		@Override
		public void end(Object result) {
			// A task cancelled during the upload has its request cancelled too; both references
			// are then cleared.
			if ( isCancelled() && this.uploadServiceJob != null ) {
				log.warn("Process has been stopped, aborting request");
				this.uploadServiceJob.cancel();
			}

			this.uploadServiceJob = null;
			this.mediaObject = null;
		}
	}

}
