/*
 * Runs a local streaming service for one folder or library: init opens the DB, picks a scanner job
 * (iTunes parser or folder watcher), schedules the socket connection and installs the HTTP
 * handler. Each file the job reports becomes an AsyncCheckFile task that syncs its DB row with the
 * server, while deletions go to deleteThread. Socket events reach update: stream actions spawn
 * UploaderThread instances that POST byte ranges of a local file to the node server, and
 * uploadToCloud actions go to a second pool. Browsers can also fetch files directly through
 * HttpRequestHandler, which honours Range and If-None-Match. init must run before any of this;
 * destroy tears it down.
 */
package fm.audiobox.services;

import fm.audiobox.AudioBox;
import fm.audiobox.IAbxApplication;
import fm.audiobox.StaticAudioBox;
import fm.audiobox.StaticReport;
import fm.audiobox.configurations.Response;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.Action;
import fm.audiobox.core.models.Args;
import fm.audiobox.core.models.MediaFile;
import fm.audiobox.core.models.MediaFiles;
import fm.audiobox.core.models.Playlist;
import fm.audiobox.core.observables.Event;
import fm.audiobox.i18n.Texts;
import fm.audiobox.instance.InstanceManager;
import fm.audiobox.interfaces.IConfiguration;
import fm.audiobox.models.MediaFileTable;
import fm.audiobox.services.jobs.DeleteMediaFilesJob;
import fm.audiobox.services.jobs.IJobService;
import fm.audiobox.services.jobs.MediaObject;
import fm.audiobox.services.jobs.folderWatcher.FolderWatcherJob;
import fm.audiobox.services.jobs.itunes.iTunesParserJob;
import fm.audiobox.sync.stream.SocketClient;
import fm.audiobox.sync.util.JobManager;
import fm.audiobox.sync.util.JobTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamerService implements Observer, IService {

	private static Logger	log	= LoggerFactory.getLogger(StreamerService.class);

	/**
	 * Buffer size of 512 KiB, used both for copying file bytes and for reading server response
	 * bodies.
	 */
	private static final int CHUNK                           = 512 * 1024;
	/**
	 * Delays in milliseconds: 1000 before the first connection after init, 5000 before each retry
	 * after a socket ERROR event.
	 */
	private static final int SOCKET_CONNECTION_DELAY         = 5000;
	private static final int SOCKET_CONNECTION_FIRST_DELAY         = 1000;
	/**
	 * Header names that carry the action's serverIp and serverPort to the node server.
	 */
	private static final String X_DESTINATION_HOST           = "X-DESTINATION-HOST";
	private static final String X_DESTINATION_PORT           = "X-DESTINATION-PORT";
	
	/**
	 * Compared against the request path after the auth token prefix has been removed;
	 * STREAM_ENDPOINT ends in a slash, so what follows it is the media token.
	 */
	private static final String CHECK_ENDPOINT               = "/" + Action.Actions.check.toString();
	private static final String STREAM_ENDPOINT              = "/" + Action.Actions.stream.toString() + "/";
	
	/**
	 * A cancelled java.util.Timer cannot schedule again, so every reschedule below cancels this
	 * one and assigns a fresh Timer.
	 */
	private Timer socketConnectionTimer = new Timer( "socket-connection-timer" );
	
	private SocketClient  socketClient;
	
	private File                   folder;
	private DBService              dbService;
	private IJobService                job;
	private JobManager             threadManager;
	private JobManager             uploadThreadManager;
	private Playlist               playlist;
	
	/**
	 * Stays null until init assigns it; the job observer and notifyAsLocal both push MediaObjects
	 * into it.
	 */
	private DeleteMediaFilesJob deleteThread = null;
	
	public String getServiceName() {
		return StreamerService.class.getSimpleName();
	}
	
	/**
	 * Returns null on success, or an Error whose message explains the failure: a missing folder,
	 * an SQLException while opening the DB, or a ServiceException such as a non-directory given to
	 * the folder watcher.
	 */
	public fm.audiobox.core.models.Error init( File folder, boolean folderHasChanged, Playlist pl ) {
		
		fm.audiobox.core.models.Error error = null;
		playlist = pl;
		
		if ( folder != null && folder.exists() ) {
			
			this.folder = folder;
			
			log.warn( "Service is starting for folder: " + this.folder.getAbsolutePath() );
			
			try{
   			// When folder is a file rather than a directory, the DB is created in its parent
   			// directory.
   			File db_folder = folder.isDirectory() ? folder : folder.getParentFile();
   			dbService = new DBService( db_folder, getDBFileName() );
	   		
   			socketClient = new SocketClient( StaticAudioBox.getAudioBox(), IConfiguration.Connectors.DAEMON );
   			socketClient.addObserver( this );
   			
   			// The local LAN IP header is added only when the application has resolved one.
   			if( IAbxApplication.LOCAL_LAN_IP != null ){
   				socketClient.addHeader( X_LOCAL_LAN_IP, IAbxApplication.LOCAL_LAN_IP );
   			}
   			
   			// Cancels any timer left from an earlier init before scheduling the first connection
   			// attempt one second from now.
   			socketConnectionTimer.cancel();
   			
   			socketConnectionTimer = new Timer( "socket-connection-timer" );
   			socketConnectionTimer.schedule( new SocketConnectionTask(), SOCKET_CONNECTION_FIRST_DELAY );

			// The "itunes" type builds an iTunesParserJob and switches the DB to absolute paths;
			// "folder_watcher", or any other type while job is still unset, falls through to
			// FolderWatcherJob.
			if("itunes".equals(StaticAudioBox.getStreamServiceType())){
				this.job = new iTunesParserJob(this.folder, "streamer", dbService, playlist, MediaFile.Source.local, false);
				this.dbService.setAbsolutePathForMedia(true);
			}

			if("folder_watcher".equals(StaticAudioBox.getStreamServiceType())
				|| this.job == null){
		   		
				if( !this.folder.isDirectory() )
					throw new ServiceException( Texts.error_invalid_folder_specified );

				this.job = new FolderWatcherJob( this.folder, "streamer", dbService, playlist, MediaFile.Source.local, false );
			}

				// Routes each reported MediaObject: deleted files go to deleteThread, and every
				// other state becomes an AsyncCheckFile on the 10-worker pool.
				this.job.addObserver( new Observer() {
		   			public void update( Observable observable, Object arg ) {
		   				
		   				MediaObject obj = (MediaObject) arg;
		   				
		   				log.debug( "Found: " + obj.getFile().getAbsolutePath() + " as " + obj.getState().toString() );
		   				
		   				// deleteThread is created before the job thread starts, so it is there for
		   				// the first deletion reported.
		   				if( obj.getState() == MediaObject.State.deleted )
		   					deleteThread.add( obj );
		   				else threadManager.execute( new AsyncCheckFile( "Local", obj ) );
		   			}
   			} );
   			
   			// threadManager is given the job, so its END_LOADING syncs playlists and folders;
   			// uploadThreadManager gets null and skips that step. Both pools and deleteThread are
   			// assigned before jobThread starts.
   			threadManager = new JobManager( 10 );
   			addObserverToJobManager( threadManager, this.job );
   			uploadThreadManager = new JobManager( 5 );
   			addObserverToJobManager( uploadThreadManager, null );
   			
   			// Check for deleted mediafiles
   			deleteThread = new DeleteMediaFilesJob( dbService, job );
   			deleteThread.start();
   			
   			// job.start runs on its own thread, so init returns without waiting for the scan.
   			Thread jobThread = new Thread() {
   				public void run() {
   					job.start();
   				}
   			};
   			jobThread.start();
   			
   			InstanceManager.setHandler( new HttpRequestHandler() );
			} catch ( SQLException sqlEx ){
   			error = new fm.audiobox.core.models.Error();
   			error.setMessage( Texts.get( Texts.error_db_not_loaded, sqlEx.getMessage() ) );
			} catch ( ServiceException e ){
				error = new fm.audiobox.core.models.Error();
				error.setMessage( e.getMessage() );
			}
		} else {
			error = new fm.audiobox.core.models.Error();
			error.setMessage( Texts.error_invalid_folder_specified );
		}
		
		return error;
	}
	
	/**
	 * The live environment maps to "production", giving ".audiobox.fm-streamproduction.db"; any
	 * other environment inserts its toString in the same place, with no separator.
	 */
	public static String getDBFileName(){
	   IConfiguration conf = StaticAudioBox.getAudioBox().getConfiguration();
      String env = "production";
		if( conf.getEnvironment() != IConfiguration.Environments.live )
			env = conf.getEnvironment().toString();
		
		return new StringBuilder( ".audiobox.fm-stream" ).append( env ).append( ".db" ).toString();
	}

   /**
    * && binds tighter than ||, so the service counts as running while the job runs or while the
    * check pool still has unfinished work.
    */
   public boolean isRunning(){
   	if( job != null && job.isRunning() || threadManager != null && !threadManager.isCompleted() )
   		return true;
   	return false;
   }
   
	/**
	 * Stops the socket first so no new actions arrive, then the pools, the delete thread, the job
	 * and the HTTP handler, then ends the uploaders and clears the static cloud list; the DB
	 * connection is released last, after everything that reads it has been told to stop.
	 */
	public void destroy() {
		if( socketClient != null ){
			socketConnectionTimer.cancel();
			socketClient.deleteObserver( this);
			socketClient.disconnect();
		}
		
		if( threadManager != null && !threadManager.isCompleted() )
			threadManager.stop();
		
		if( uploadThreadManager != null && !uploadThreadManager.isCompleted() )
			uploadThreadManager.stop();
		
		if( deleteThread != null )
			deleteThread.interrupt();
		
		if( job != null )
			job.stop();
		
		InstanceManager.setHandler( null );
		
		// Walks backwards because end() removes each thread from _uploaderThreads; forward
		// indexing would skip every other entry.
		for ( int i = _uploaderThreads.size() - 1; i >= 0; --i ) {
			UploaderThread ut = _uploaderThreads.get(i);
			ut.end();
		}
		
		NotifyOnCloudServiceJob
		  .clearMediaFiles();
		
		if ( dbService != null ) {
   		try {
   		  dbService
   		    .releaseConnection();
   		}catch( SQLException e ) {
   		  log.error("Error releasing db", e);
   		}
		}
	}
	
	private final static String X_LOCAL_LAN_IP               = "x-local-ip";
	/**
	 * At most this many uploads are kept in _uploaderThreads at once; adding one more ends the
	 * oldest.
	 */
	private final static int UPLOADERS_LIMIT                 = 10;
	
	/**
	 * Shared between the socket thread, which adds entries, and uploader threads, which remove
	 * themselves in end(); every access synchronizes on the list itself.
	 */
	private List<UploaderThread> _uploaderThreads = new ArrayList<UploaderThread>();
	
	/**
	 * Adds the upload to the queue, stopping the oldest one when the limit is reached
	 * 
	 * @param upload
	 */		
	private synchronized void clearAndAddToQueue(UploaderThread upload){
		// General Queue
		synchronized (_uploaderThreads) {			
			// ut.end() re-enters the lock on _uploaderThreads, which Java monitors allow, and
			// removes index 0. With 10 entries the list drops to 9, then the add restores it to
			// 10.
			if ( _uploaderThreads.size() >= UPLOADERS_LIMIT ) {
				log.debug( "******** Max number of upload reached. Stop the first!" );
				UploaderThread ut = _uploaderThreads.get(0);
				ut.end();
			}
			
			log.info( "**** adding new upload *****" );
			_uploaderThreads.add( upload );
		}
	}
	
	/**
	 * Socket observer. ENTITY_REFRESHED carries an Action to dispatch; CONNECTED and ERROR update
	 * the socket state shown by the application; ERROR also schedules a reconnect after 5000 ms.
	 */
	public void update( Observable socket, Object evt ) {
		Event event = (Event) evt;
		
		if ( event.state == Event.States.ENTITY_REFRESHED ) {
			Action action = (Action) event.getSource();
			log.info( "Message received" );
			if ( action.is( Action.Actions.stream ) ) {
				
			   Args args = action.getArgs();
			   
			   // A stream action without a file name (the media token) is ignored. Otherwise the
			   // upload is queued before it starts, so the limit counts it immediately.
			   if( args.getFileName() != null ) {
   				UploaderThread upload = new UploaderThread( action );
   					clearAndAddToQueue(upload);
   					if ( upload.init() )
   						upload.start();
			   }
			} else if ( action.is( Action.Actions.disconnect ) ) {
   			log.warn("Received a 'disconnection' request");
   			IAbxApplication.getApplication().showToolTipNotification( Texts.warn_disconnection_requested_title, Texts.warn_disconnection_requested_message, false );
   			IAbxApplication.getApplication().notifySocketState( false );
   			// A disconnect request tears down the whole service, socket included, through destroy.
   			destroy();
         } else if ( action.is( Action.Actions.message ) ) {
            Args args = action.getArgs();
            String message = args.getMessage();
            IAbxApplication.getApplication().show( message, true, IAbxApplication.MSG_TYPE.WARN );
			} else if ( action.is( Action.Actions.uploadToCloud ) ) {
			  
			  log.warn("MediaFile to be uploaded to cloud");
			  
			  // Cloud notifications run on the 5-worker upload pool, apart from the file checks.
			  NotifyOnCloudServiceJob notifyOnCloudJob = 
			    new NotifyOnCloudServiceJob("NotifyOnCloud", this.dbService, action);
			  
			  uploadThreadManager.execute( notifyOnCloudJob );
			} else
				log.warn( "Action not expected: " + action.getName() );
		} else if ( event.state == Event.States.CONNECTED  ) {
			log.info( "Socket is connected!" );
			IAbxApplication.getApplication().notifySocketState( true );
		} else if ( event.state == Event.States.ERROR  ) {
			IAbxApplication.getApplication().notifySocketState( false );
			log.warn( "Socket encountered error" );
			fm.audiobox.core.models.Error error = (fm.audiobox.core.models.Error) event.getSource();
			log.error( "Error received: " + error.getMessage() );

			// The failed timer is cancelled and replaced, because a cancelled Timer would throw on
			// schedule.
			socketConnectionTimer.cancel();
			log.info( "Try reconnecting socket after " + SOCKET_CONNECTION_DELAY + " " + System.currentTimeMillis() );
			socketConnectionTimer.purge();
			
			socketConnectionTimer = new Timer( "socket-connection-timer" );
			socketConnectionTimer.schedule( new SocketConnectionTask(), SOCKET_CONNECTION_DELAY );
			
		} else
			log.error( "socket emitted an event", event.getSource() );
	}
	
	/**
	 * Checks a found file against the DB and notifies the server about it
	 */
	private class AsyncCheckFile extends JobTask {
		
		private MediaObject             mediaObject;
		
		private AsyncCheckFile( String name, MediaObject mediaObject ) {
			super( name );
			this.mediaObject = mediaObject;
		}
		
		public boolean start() {
			log.debug( "Starting Thread for: " + mediaObject.getFile().getName() );
			return true;
		}
		
		/**
		 * Resolves the DB row before notifying the server. A row already attached to the object is
		 * reused. Otherwise noop and created files get a new row; modified files are looked up by
		 * MD5 and then by path and name, and the task ends if both lookups fail. Any other state
		 * ends the task.
		 */
		public synchronized Object doTask() {
			File        file         = mediaObject.getFile();
			MediaObject.State       currentState = mediaObject.getState();
			String      md5String    = mediaObject.getMd5( false );
			MediaFileTable mediaTable   = mediaObject.getMediaFileTable();
			
			if ( mediaTable == null ) {
				if ( currentState == MediaObject.State.noop || currentState == MediaObject.State.created ) {
					mediaTable = dbService.createMediaFile();
				} else if ( currentState == MediaObject.State.modified ) { // if it has been modified but exists already in db, look it up by md5 or path
					
					log.warn( "Try to retrieve MediaFileTable for a modified file" );
					
					mediaTable = dbService.findByMd5( md5String );
					
					if ( mediaTable == null ) {
						mediaTable = job.getMediaFileTableFromDatabase( file.getAbsolutePath(), file.getName() );
						if ( mediaTable == null ) {
							log.error( "MediaFile has not been found into DB: " + file.getName() + " - " + md5String );
							return null;
						}
					}
				} else {
					log.error( "File has been removed but it has been notified: " + file.getName() );
					return null;
				}
			}
			
			mediaTable.setMd5( md5String );
			mediaTable.setFullpath( file.getAbsolutePath() );
			mediaTable.setFileName( file.getName() );
			mediaTable.setLastModifiedDate( file.lastModified() );
			mediaTable.setRefPath( job.calculateRefPath( file ) );
			// Concatenates "file-", the file's last-modified millis and the current millis with no
			// separator. For example, 1000 and 5000 give "file-10005000". Every check therefore
			// stores a new etag, and an older If-None-Match no longer matches.
			mediaTable.setEtag( new StringBuilder( "file-" ).append( file.lastModified() ).append( System.currentTimeMillis() ).toString() );
			
			// extract the file data and send it to the server
			mediaObject.extractMediaFileData( mediaTable, false );
			
			notifyAsLocal( mediaTable, mediaObject );
			
			return null;
		}
		
		/**
		 * Builds a MediaFile from the row and acts by state. Noop with a token only reattaches the
		 * token. Modified with a token updates the server copy. Created uploads the metadata
		 * through notifyAsLocal. Every other combination, including noop or modified without a
		 * token, returns without saving. Login failures are fired globally and stop the method.
		 */
		private synchronized void notifyAsLocal( MediaFileTable mft, MediaObject mObj ) {
			
			MediaFile media = new MediaFile( StaticAudioBox.getAudioBox() );
			File      file         = mediaObject.getFile();
			MediaObject.State     currentState = mediaObject.getState();
			String md5String       = mediaObject.getMd5(false);
			
			media.setTitle( mft.getTitle() );
			media.setArtist( mft.getArtist() );
			media.setAlbum( mft.getAlbum() );
			media.setGenre( mft.getGenre() );
			media.setFilename( mft.getFileName() );
			media.setMime( mft.getContentType() );
			media.setLenInt( mft.getDurationInSeconds() );
			media.setSize( mft.getSize() );
			media.setType( MediaFiles.Type.AudioFile );
			media.setSource( MediaFile.Source.local.toString() );
			media.setAudioSampleRate( mft.getSample() );
			media.setAudioBitrate( mft.getBit() );
			media.setHash( md5String );
			mft.setMd5( md5String );
			
			try{
				// The row holds year, position and disc number as strings; a null or non-numeric
				// value throws inside parseInt and leaves that field unset.
				media.setReleaseYear( Integer.parseInt( mft.getYear() ) );
			}catch( Throwable t ){
				
			}
			
			try{
				media.setPosition( Integer.parseInt( mft.getPosition() ) );
			}catch( Throwable t ){
				
			}
			
			try{
				media.setDiscNumber( Integer.parseInt( mft.getDiscNumber() ) );
			}catch( Throwable t ){
				
			}
			
			if ( currentState == MediaObject.State.noop && mObj.getToken() != null ) {
				media.setToken( mObj.getToken() );
			}else if( currentState == MediaObject.State.modified && mObj.getToken() != null ){
				media.setToken(mObj.getToken());
				try {
					media.update();
				} catch (ServiceException e) {
					log.error("Cannot update mediafile: " + e.getMessage()+ " - "+ media.getToken() + " - "+file.getName());
					StaticReport.report("[STREAMER] Cannot update mediafile: " + e.getMessage(), e, String.valueOf(e.getErrorCode()), "TOKEN", media.getToken(), "FILE", file.getAbsolutePath());
					return;
				} catch (LoginException e) {
					log.error("Login error while uploading mediafile" + e.getErrorCode() , e);
					e.fireGlobally();
					return;
				}
			} else if ( currentState == MediaObject.State.created ) { // file has been created, send
				try {
					media.notifyAsLocal( file );
					
					// The media is added to the job's map only if the object still reports
					// created; a failure there is logged and does not stop the DB save below.
					if( mObj.getState() == MediaObject.State.created )
						try{
							job.getMediaFileMap().add(media);
						}catch( Throwable t ){
							log.warn("MediaFile list is locked");
						}
				} catch ( ServiceException e ) {
					// A 409 means the server already has the file, so saving continues. Other
					// errors are reported but still fall through to the token check, where a
					// missing token logs the file as not uploaded.
					if ( e.getErrorCode() == 409 ) {
						log.warn( "File already exists on server, we can continue saving it into DB" );
					} else {
						log.error( "Cannot upload the file " + file.getName() );
						StaticReport.report("[STREAMER] Cannot upload mediafile: " + e.getMessage(), e, String.valueOf(e.getErrorCode()), "FILE", file.getAbsolutePath());
					}
				} catch (LoginException e) {
					log.error("Login error while uploading mediafile" + e.getErrorCode() , e);
					e.fireGlobally();
					return;
				}
			} else {				 
				return;
			} 

			// The row is saved only once the server has assigned a non-empty token. If saving a
			// newly created file fails, the file is queued on deleteThread so the server copy is
			// removed.
			if ( media.getToken() != null && !"".equals( media.getToken() ) ) {
				mft.setToken( media.getToken() );
				if ( MediaFileTable.save( mft ) )
					log.debug( "Correctly saved into DB: " + file.getName() + " with token: " + mft.getToken() );
				else if ( currentState == MediaObject.State.created ) {
					log.info( "Cannot save the MediaFile into DB, deleting it from server" );
					StaticReport.report("[STREAMER] Cannot save the MediaFile into DB", media.getToken() + " - " + file.getName() );
					deleteThread.add( mediaObject );
				}
			} else {
				log.warn( "File has not been uploaded. " + mft.getFileName() );
			}
		}

		public void end( Object result ) {
			log.info( "Ending Thread for: " + mediaObject.getFile().getName() );
			
			mediaObject = null;
		}
	}
	
	/**
	 * Streams a local file to the node server on request
	 */
	private class UploaderThread extends Thread {
		
		/**
		 * Values are copied from the stream action. A range bound of zero or less is treated as
		 * absent by run, and token is the media token used to find the DB row.
		 */
		private Action action;
		private String token;
		private long   rangeMin      = -1;
		private long   rangeMax      = -1;
		private String etag;
		private String serverIp;
		private String serverPort;
		/**
		 * Set by end() and polled by writeFile after each full chunk, so an evicted upload stops
		 * at the next chunk boundary.
		 */
		private boolean shouldStopped = false;
		
		private String destinationHost;
		
		private UploaderThread( Action action ) {
			
			this.action = action;
			Args    args = action.getArgs();
			token        = args.getFileName();
			rangeMin     = args.getRangeMin();
			rangeMax     = args.getRangeMax();
			etag         = args.getEtag();
			serverIp     = args.getServerIp();
			serverPort   = args.getServerPort();	
			
			destinationHost = args.getDestinationHash();
		}
		
		public boolean isStopped() {
			return shouldStopped;
		}
		
		/**
		 * Called when an upload finishes, and by clearAndAddToQueue to evict the oldest upload.
		 */
		public void end() {
			log.info( "*** Uploader has ended ***" );
			shouldStopped = true;
			synchronized (_uploaderThreads) {				
				_uploaderThreads.remove( this );
			}
		}
		
		private boolean init() {
			return true;
		}
		
		/**
		 * Looks up the file by token, then POSTs to the node server headers describing the
		 * response the browser should receive, followed by the body bytes. A missing row leaves
		 * the path empty. A path that does not exist or is a directory is answered with a bodiless
		 * 404.
		 */
		public void run() {
			boolean required_upload = true;
			MediaFileTable mediaTable = dbService.find( token );
			String filePath           = mediaTable != null ? mediaTable.getFullpath() : "";
			String etagFile           = mediaTable != null ? mediaTable.getEtag() : "";
			File file                 = new File( filePath );
			
			if ( !file.exists() || file.isDirectory() ) {
				required_upload = false;
			}
			
			try {
				IAbxApplication.getApplication().notifySyncing( StreamerService.this );
				AudioBox abx = StaticAudioBox.getAudioBox();
				String protocol = abx.getConfiguration().getProtocol( IConfiguration.Connectors.NODE );
				String host     = abx.getConfiguration().getHost( IConfiguration.Connectors.NODE );
				int    port     = abx.getConfiguration().getPort( IConfiguration.Connectors.NODE );
				String path     = abx.getConfiguration().getPath( IConfiguration.Connectors.NODE );
				
				// The target URL is the NODE connector's protocol, host, port and path, followed
				// by "/local/stream/<action id>".
				path += new StringBuilder( "/local/stream/" ).append( action.getId() ).toString();
				log.info( "Stream file to: " + protocol + "://" + host + ":" + port + path );
				
				URL            url        = new URL( protocol + "://" + host + ":" + port + path );
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				
				connection.setRequestMethod( "POST" );
				connection.addRequestProperty( "user-agent", abx.getConfiguration().getUserAgent() );
				// Routing headers: the destination IP and port from the action, a DAEMONSERVERID
				// cookie set to the destination hash, and the user's auth token.
				connection.addRequestProperty( X_DESTINATION_HOST, serverIp );
				connection.addRequestProperty( X_DESTINATION_PORT, serverPort );
				connection.addRequestProperty( "Cookie", new StringBuilder( "DAEMONSERVERID=" ).append( destinationHost ).toString()  );
				connection.addRequestProperty( "X-AUTH-TOKEN", StaticAudioBox.getAudioBox().getUser().getAuthToken() );
				
				if ( mediaTable != null ) {
					log.debug( "ContentType will be: " + mediaTable.getContentType() );
					connection.addRequestProperty( "content-type", mediaTable.getContentType() );
				}
				
				if ( !required_upload ) {
					sendStatus( 404, connection );
					parseServerResponse( connection );
					end();
					return;
				}
				
				log.warn("File will be uploaded soon");
				
				long check_length_buffer = 0;
				long startPosition = 0;
				long endPosition   = 0;
				long startByteMp3  = 0;
				
				// For MP3 files, jaudiotagger reports the byte where audio frames begin, and the
				// bytes before it are never sent. All range arithmetic below is relative to that
				// offset, which stays 0 when reading fails or the file is not an MP3.
				try {
					AudioFile media = AudioFileIO.read( file );
					if( media.getAudioHeader() instanceof MP3AudioHeader ){						
						MP3AudioHeader header = (MP3AudioHeader)media.getAudioHeader();
						startByteMp3 = header.getMp3StartByte();
	                  log.warn("Skip headers " + startByteMp3);
					}
				} catch ( Throwable e ) {
					log.info("Error while trying to know the id3tag header start bytes: " + e.getMessage() );
				}
				
				// Example: a 10,000-byte file with the MP3 offset at 1,000 and no range gives
				// start 0 and end 8,999; check_length_buffer 9,000 equals 10,000 - 1,000, so the
				// request is whole. With rangeMax 4,999 the count is 5,000, which makes it partial
				// (206).
				startPosition = rangeMin > 0 ? rangeMin : 0;
				// Without rangeMax, endPosition is the last index after the MP3 start offset.
				endPosition   = rangeMax > 0 ? rangeMax : (file.length() - startByteMp3 - 1);
				// The length counts both ends (max + 1), so a request up to the last byte counts
				// as whole-file.
				check_length_buffer = endPosition + 1;
				
				// isPartial depends only on the end position; rangeMin 100 with no rangeMax still
				// counts as whole and gets status 200.
				boolean isPartial = check_length_buffer != file.length() - startByteMp3;
				
				// Only whole-file responses carry the stored etag, and only they can be answered
				// with 304 when the action's etag equals it.
				if ( !isPartial ) {

					log.debug("ETag will be: " + etagFile );
					connection.addRequestProperty( "response-etag", etagFile );
					
               if ( etag != null && !"".equals( etag ) && etag.equals( etagFile ) ) {
						log.warn( "File seems to be already cached, 304" );
						sendStatus( 304, connection );
						parseServerResponse( connection );
						end();
						return;
					}
               
            }
				
				int status = 200;
				
				if ( isPartial ) {
					status = 206;
				}
				
				// For start 0 and end 4,999 in the example, these headers become range-min 0,
				// range-max 5000 (exclusive), response-content-length 5000, response-file-length
				// 9000 and, when partial, content-range "bytes 0-4999/9000".
				connection.addRequestProperty( "response-status", String.valueOf( status ) );
				
				connection.addRequestProperty( "range-min", "" + startPosition );
				connection.addRequestProperty( "range-max", "" + (endPosition + 1) );
				connection.addRequestProperty( "response-content-length", "" + (endPosition - startPosition + 1) );
				connection.addRequestProperty( "response-file-length", "" + (file.length() - startByteMp3) );
				
				if ( isPartial )
					connection.addRequestProperty( "response-content-range", new StringBuilder( "bytes " ).append( startPosition ).append( "-" ).append( endPosition ).append( "/" )
							.append( file.length() - startByteMp3 ).toString() );
				
				log.info( "response-status " + String.valueOf( status ) );
				log.info( "range-min " + startPosition );
				log.info( "range-max " + (endPosition - startPosition + 1) );
				log.info( "response-content-length " + (endPosition - startPosition + 1) );
				log.info( "response-file-length " + (file.length() - startByteMp3) );
				log.info( new StringBuilder( "bytes " ).append( startPosition ).append( "-" ).append( endPosition ).append( "/" ).append( file.length() - startByteMp3 ).toString() );
                                     
				log.info( "ContentLength will be: " + (endPosition - startPosition + 1) + " of " + file.length() + " (" + (file.length() - startByteMp3) + ")" );

				connection.setDoOutput( true );
				connection.setAllowUserInteraction( false );
				// Fixed-length mode declares a body of end - start + 1 bytes; writeFile must send
				// exactly that many.
				connection.setFixedLengthStreamingMode( (int) (endPosition - startPosition + 1) );
				connection.setUseCaches( false );
				connection.connect();
				
				OutputStream out = connection.getOutputStream();
				// opened last, so that a 304 or a failed connection leaves no file open
				FileInputStream fis = new FileInputStream( file );
				log.info( "Before stream: f " + (startPosition + startByteMp3) + " t " +  (startByteMp3 + endPosition + 1) );
            // Offsets are shifted into the real file by the MP3 offset: in the example, bytes
            // 1,000 up to 6,000 (exclusive) are copied, which is 5,000 bytes.
            writeFile( out, fis, startPosition + startByteMp3, startByteMp3 + endPosition + 1, this );
            
            parseServerResponse( connection );
            
            end();
			} catch ( MalformedURLException e ) {
				log.error( "Invalid url", e );
			} catch ( IOException e ) {
				log.error( "Error writing file to stream: " + e.getMessage() );
			} finally {
				IAbxApplication.getApplication().notifyIdling( StreamerService.this );
			}
		}
		
		/**
		 * Sends a header-only reply: the status goes in response-status, and both length headers
		 * are 0 with output disabled before connecting.
		 */
		private void sendStatus( int status, HttpURLConnection connection ) throws IOException {
			 
			connection.addRequestProperty( "response-status", String.valueOf( status ) );
			connection.addRequestProperty( "content-length","0" );
			connection.addRequestProperty( "response-content-length","0" );
			connection.setDoOutput( false );
			connection.connect();
		}
	}
	
	/**
	 * Copies end - start bytes starting at byte start and closes both streams in every case, so
	 * callers hand over ownership. While bytes remain after a read, the whole chunk is written and
	 * flushed. Once the count reaches zero or below, only toRead + read bytes are written.
	 * Example: 600,000 to copy gives one full chunk of 524,288 bytes (75,712 left), then a second
	 * read that writes 75,712. If the input ends early, the loop exits with fewer bytes written.
	 */
	private void writeFile( OutputStream out, InputStream in, long start, long end, UploaderThread ut ) throws IOException {
		
		int read = -1;
		long toRead = end - start;
		byte[] bytes = new byte[CHUNK];
		
		// Reading begins at byte start; the copy count toRead below is end - start.
		in.skip( start );
		
		try {
			while ( (read = in.read( bytes )) != -1 ) {
				if ( (toRead -= read) > 0 ) {
					out.write( bytes, 0, read );
					out.flush();
				} else {
					log.info( "Writing: " + ((int) toRead + read) + " of " + CHUNK );
					out.write( bytes, 0, (int) toRead + read );
					break;
				}
				
				if ( ut != null ) {
					if ( ut.isStopped() ) {
						log.info( "****** UPLOAD HAS BEEN STOPPED ***" );
						break;
					}
				}
				
			}
		} finally {	
			in.close();
			out.close();
		}
	}
	
	/**
	 * Logs the status code and the whole response body, read from the input stream or, if that
	 * throws, the error stream. The body is decoded with the platform charset.
	 */
	private void parseServerResponse( HttpURLConnection connection ) throws IOException {
		int status = connection.getResponseCode();
		
		InputStream is = null;
		
		try {
			is = connection.getInputStream();
		} catch ( Throwable t ) {
			try {
				is = connection.getErrorStream();
			} catch ( Throwable g ) {
				log.error( "No input stream, " + t.getMessage() + ", " + g.getMessage() );
			}
		}
		
		if ( is != null ) {
			int read   = -1;
			byte[] bytes = new byte[CHUNK];
			StringBuffer buf = new StringBuffer();
			while ( (read = ( is.read( bytes ) )) != -1 )
				buf.append( new String( bytes, 0, read ) );
			
			is.close();
			log.info( "Server has responded " + status + ": " + buf.toString() );
		} else
			log.error( "Upload ended - server code: " + status + " *without response body*" );
	}
	
	/**
	 * START_LOADING marks the application as syncing. END_LOADING, when a job was given, syncs
	 * playlists and updates folders, then stops the manager and marks the application idle. ERROR
	 * only marks it idle.
	 */
	private void addObserverToJobManager( JobManager manager, final IJobService _job ) {
		manager.addObserver( new Observer() {
			public void update( Observable observable, Object arg ) {
				
				if ( arg instanceof Event ) {
					Event event = (Event) arg;
					
					if ( event.state == Event.States.START_LOADING )
						IAbxApplication.getApplication().notifySyncing( StreamerService.this );
					else if ( event.state == Event.States.END_LOADING ) {
						log.info( "-------- Notifier jobs finished --------" );
						if( _job !=  null ){
							Utils.syncPlaylists( dbService, _job );
							_job.updateFolders();
						}
						manager.stop();
						IAbxApplication.getApplication().notifyIdling( StreamerService.this );
					} else if ( event.state == Event.States.ERROR )
						IAbxApplication.getApplication().notifyIdling( StreamerService.this );					
				}
			}
		} );
	}
	
	/**
	 * A ServiceException from connect is discarded here; retries are scheduled only in update, on
	 * an ERROR event.
	 */
	private class SocketConnectionTask extends TimerTask {
		public void run() {
			try {
				socketClient.connect();
			} catch ( ServiceException e ) {}
		}
	}
	
	public class HttpRequestHandler extends AbstractHandler {
		
		/**
		 * Only paths of the form "/<authToken>..." are served: startsWith at offset 1 skips the
		 * leading slash, and the substring drops the slash and the token. For example,
		 * "/abc/stream/t1" with token "abc" becomes "/stream/t1". Any other path returns without
		 * marking the request handled.
		 */
		public void handle( String endpoint, Request req, HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException {
			
			String host = req.getHeader( "host" );
			log.info("Http request using: " + host );
			String authToken = StaticAudioBox.getCurrentUser().getAuthToken();
			endpoint = endpoint != null ? endpoint : "";
			
			if ( !endpoint.startsWith( authToken, 1 ) ) {
				return;
			} else {
				endpoint = endpoint.substring( authToken.length() + 1 );
			}
			
			if ( CHECK_ENDPOINT.equals( endpoint ) ) {
				log.info( "Browser would check!" );
				response.setHeader( "Content-Type", "image/png" );
				response.setStatus( 200 );
				
				// The icon is read once to compute the length and opened again for the copy,
				// because streamToString consumes the first stream.
				InputStream is = IAbxApplication.getResourceAsStream( "icons/audiobox_16.png" );
				String str = Response.streamToString( is );
				long len = str.length();
				
				response.setHeader( "Content-Length", String.valueOf( len ) );
				
				is = IAbxApplication.getResourceAsStream( "icons/audiobox_16.png" );
				
				writeFile( response.getOutputStream(), is, 0, len, null );
				
				req.setHandled( true );
				
			} else if ( endpoint.startsWith(  STREAM_ENDPOINT ) ) {
				
				if (log.isDebugEnabled()) {
					log.debug( "header received" );
					Enumeration<String> headers = request.getHeaderNames();
					while( headers != null && headers.hasMoreElements() ) {
						String header = headers.nextElement();
						log.debug( header + ": " + request.getHeader( header ) );
					}
				}				
				IAbxApplication.getApplication().notifySyncing( StreamerService.this );
				log.info( "Browser has directly requested a file: " + endpoint );
				String token              = endpoint.substring( STREAM_ENDPOINT.length() ); // removes /stream/
				// When If-None-Match equals the stored etag, the reply is a 304 carrying the
				// headers but no body.
				String etag               = request.getHeader( "If-None-Match" );   // returns null if not found
				boolean has_response      = true;
				MediaFileTable mediaTable = dbService.find( token );
				
				if ( mediaTable == null ) {
					log.error( "No mediafile found under token: " + token );
					response.sendError( 404 );
					IAbxApplication.getApplication().notifyIdling( StreamerService.this );
					return;
				}
				
				String filePath = mediaTable.getFullpath();
				String etagFile = mediaTable.getEtag();
				
				if ( mediaTable == null || (etag != null && !"".equals( etag ) && etag.equals( etagFile )) ) {
					has_response = false;
				}
				
				File file = new File( filePath );
				
				if ( !file.exists() || file.isDirectory() ) {
					log.error( "File not found: " + file.getAbsolutePath() );
					response.sendError( 404 );
               IAbxApplication.getApplication().notifyIdling( StreamerService.this );
					
					return;
				}
				
				log.info( "Setting headers" );
				response.setHeader( "Content-Type", mediaTable.getContentType() );
				response.setHeader( "ETag", etagFile );
				response.setHeader( "Accept-Ranges", "bytes" );
				
				if ( !has_response ) {
					log.warn( "returning 304" );
					response.setStatus( 304 );
				} else {
					long fileLength    = file.length();
					long startPosition = 0L;
					long endPosition   = fileLength - 1;
					String range       = request.getHeader( "Range" );
					
					// "bytes=100-199" yields 100 to 199. For "bytes=100-", split drops the
					// trailing empty string, so ranges[1] throws; start is already 100 and end
					// stays at the last byte. For "bytes=-500", parsing "" throws first, so the
					// whole file is sent.
					if ( range != null ) {
						String[] ranges = range.replace( "bytes=", "" ).split( "-" );
						if ( ranges.length > 0 ) {
							try {
								startPosition = Long.parseLong( ranges[0].trim() );
								long end      = "".equals( ranges[1].trim() ) ? -1 : Long.parseLong( ranges[1].trim() );
								
								if ( end != -1 )
									endPosition = end;
							} catch ( Exception e ) {
								log.warn( "Cannot manage ranges " + range + " :" + e.getMessage() );
							}
						}
					}
					// Status 206 is chosen when the span is shorter than the file. For a
					// 1,000-byte file, range 0-999 gives 999, which is not less than 999, so 200;
					// range 100- gives 899, so 206.
					if ( endPosition - startPosition < file.length() - 1 ) {
						log.info( "Found range: " + range );
						response.setStatus( 206 );
					} else {
						log.warn( "No range found" );
						response.setStatus( 200 );
					}
					
					log.info( "Going to stream" );
					
					// Content-Range is sent for 200 responses too, covering the whole file.
					response.setHeader( "Content-Length", String.valueOf( endPosition - startPosition + 1 ) );
					response.setHeader( "Content-Range", new StringBuilder( "bytes " ).append( startPosition ).append( "-" ).append( endPosition ).append( "/" ).append( file.length() ).toString() );
					
					log.debug( "Content-Length ----" + String.valueOf( endPosition - startPosition + 1 ) );
					log.debug( "RANGE: --------bytes " + startPosition + "-" + endPosition + "/" + file.length() );
					
					// writeFile closes both streams. On an IOException the status is set to 204
					// and the output stream is closed.
					try {
						FileInputStream fis = new FileInputStream( file );
						OutputStream out    = response.getOutputStream();
						writeFile( out, fis, startPosition, endPosition + 1, null );
					} catch ( IOException e ) {
						if ( response.getOutputStream() != null ) {
							response.setStatus( 204 );
							response.getOutputStream().close();
						}
						
						log.error( "Error writing file to stream" );
						if ( log.isInfoEnabled() )
							log.info( "", e );
					}
				}
				// Reached on every path except the two 404 returns; notifyIdling pairs with the
				// notifySyncing call made when the stream request arrived.
				req.setHandled( true );
				log.warn( "Stream finished" );
				IAbxApplication.getApplication().notifyIdling( StreamerService.this );
			}
		}
	}
}
