/*
 * Holds the application's run state in static fields: the settings, read from and written to a
 * properties file, one AudioBox client built on first use, and at most one uploader and one
 * streamer service. Settings are read through getProperty, which returns "" for an unset key, so
 * every check for a missing value compares with "". A caller logs in with the stored email and
 * password, and then calls initApplication. It checks the permissions and folder of each enabled
 * service and starts that service through initUploader or initStreamer. Each of those destroys the
 * running instance first. destroyApplication stops both services.
 */
package fm.audiobox;

import fm.audiobox.configurations.DefaultConfiguration;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.Error;
import fm.audiobox.core.models.MediaFiles;
import fm.audiobox.core.models.Playlist;
import fm.audiobox.core.models.User;
import fm.audiobox.i18n.Texts;
import fm.audiobox.interfaces.IConfiguration;
import fm.audiobox.services.IService;
import fm.audiobox.services.StreamerService;
import fm.audiobox.services.UploaderService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State of the running application: its settings, the cloud session and the two services
 * (uploader and streamer).
 */
public class StaticAudioBox {

  private static final Logger log = LoggerFactory.getLogger( StaticAudioBox.class );

  /**
   * Not final, and read again by loadSettings and saveSettings on each call, so assigning it sends
   * both to another file. Building it calls getWorkingDirectory, which creates the folder when the
   * class loads.
   */
  public static String SETTINGS_FILE_PATH = IAbxApplication.getWorkingDirectory() + File.separator + "settings.properties";

  /**
   * One table for the whole application: setProperty changes only memory until saveSettings writes
   * the file.
   */
  private static final Properties settings = new Properties();
  private static AudioBox audioBox;
  private static UploaderService uploader;
  private static StreamerService streamer;

  /** A missing file is a first run: the settings start empty */
  public static void loadSettings() throws IOException {
    // Cleared first, so keys that are gone from the file do not outlive a reload.
    settings.clear();
    File file = new File( SETTINGS_FILE_PATH );
    if ( file.exists() ) {
      InputStream in = new FileInputStream( file );
      try {
        settings.load( in );
      } finally {
        in.close();
      }
    }
    // a level given with -log holds for the run
    IAbxApplication app = IAbxApplication.getApplication();
    // The level changes only when the key is set, an application is registered and its launch
    // arguments lack "-log". Example: verbose-logger=true gives "info"; "false", or any value
    // other than "true", gives "error".
    if ( !"".equals( getProperty( "fm.audiobox.verbose-logger" ) ) && app != null && !Arrays.asList( app.commandLineArguments ).contains( "-log" ) ) {
      app.setLogLevel( getPropertyBool( "fm.audiobox.verbose-logger" ) ? "info" : "error" );
    }
  }

  public static void saveSettings() throws IOException {
    // FileOutputStream truncates the file, so the file ends up holding exactly the in-memory
    // settings.
    OutputStream out = new FileOutputStream( SETTINGS_FILE_PATH );
    try {
      settings.store( out, "AudioBox.fm Desktop" );
    } finally {
      out.close();
    }
  }

  /** "" when unset, never null */
  public static String getProperty( String key ) {
    return settings.getProperty( key, "" );
  }

  public static boolean getPropertyBool( String key ) {
    return Boolean.parseBoolean( getProperty( key ) );
  }

  public static void setProperty( String key, String value ) {
    // Properties cannot hold a null value, so null is stored as "", which getProperty also returns
    // for an unset key.
    settings.setProperty( key, value == null ? "" : value );
  }

  public static String getEmail() {
    return getProperty( "fm.audiobox.email" );
  }

  public static void setEmail( String email ) {
    setProperty( "fm.audiobox.email", email );
  }

  public static String getPassword() {
    return getProperty( "fm.audiobox.password" );
  }

  public static void setPassword( String password ) {
    setProperty( "fm.audiobox.password", password );
  }

  public static String getUploadServiceType() {
    return serviceType( "fm.audiobox.upload.service-type" );
  }

  public static String getStreamServiceType() {
    return serviceType( "fm.audiobox.stream.service-type" );
  }

  private static String serviceType( String key ) {
    String type = getProperty( key );
    // An unset type means the folder watcher.
    return "".equals( type ) ? IService.ServiceType.folder_watcher.toString() : type;
  }

  /**
   * Synchronized, so threads racing on the first call still build one client. If the version
   * resource cannot be read, the error is logged and the configuration gets version "0".
   */
  public static synchronized AudioBox getAudioBox() {
    if ( audioBox == null ) {
      Properties version = new Properties();
      try {
        InputStream in = IAbxApplication.getResourceAsStream( "fm/audiobox/version.properties" );
        version.load( in );
        in.close();
      } catch ( Exception e ) {
        log.error( "Cannot read the application version", e );
      }
      audioBox = new AudioBox( new DefaultConfiguration( version.getProperty( "version", "0" ) ) );
      IAbxApplication app = IAbxApplication.getApplication();
      // The global login and service error handlers are installed only if an application is
      // registered when the client is first built.
      if ( app != null ) {
        LoginException.setGlobalHandler( app.getLoginExceptionHandler() );
        ServiceException.setGlobalHandler( app.getServiceExceptionHandler() );
      }
    }
    return audioBox;
  }

  public static IConfiguration getAbxConfig() {
    return getAudioBox().getConfiguration();
  }

  /** Logs in with the stored email and password */
  public static void login() throws LoginException, ServiceException {
    getAudioBox().login( getEmail(), getPassword() );
  }

  public static void logout() {
    getAudioBox().logout();
  }

  public static boolean isLogged() {
    return getAudioBox().getUser() != null;
  }

  public static User getCurrentUser() {
    return getAudioBox().getUser();
  }

  public static Playlist getCloudPlaylist() {
    // A new Playlist object on each call, addressed by the name "cloud"; getLocalPlaylist does the
    // same with "local".
    return new Playlist( getAudioBox(), "cloud" );
  }

  public static Playlist getLocalPlaylist() {
    return new Playlist( getAudioBox(), "local" );
  }

  private static Error error( String message ) {
    Error error = new Error();
    error.setMessage( message );
    return error;
  }

  /** Starts each enabled service the user may use; the errors of those that cannot start */
  public static List<Error> initApplication() {
    List<Error> errors = new ArrayList<Error>();
    // Needs a logged-in user: the user returned by getCurrentUser is used directly.
    User.Permissions permissions = getCurrentUser().getPermissions();

    if ( getPropertyBool( "fm.audiobox.upload.enabled" ) ) {
      String repository = getProperty( "fm.audiobox.upload.repository" );
      Error error;
      // Checks run in order: permission, then an empty path, then a path that does not exist, and
      // only then the start. Each service reports only its first failure, so the list holds zero
      // to two errors. Example: with upload enabled and repository "", the upload error is
      // error_no_upload_folder_specified.
      if ( !permissions.isCloud() ) error = error( Texts.error_cloud_is_not_enabled );
      else if ( "".equals( repository ) ) error = error( Texts.error_no_upload_folder_specified );
      else if ( !new File( repository ).exists() ) error = error( Texts.error_invalid_upload_folder );
      else error = initUploader( getCloudPlaylist() );
      // init returns null when the service starts, so only real errors are collected.
      if ( error != null ) errors.add( error );
    }

    if ( getPropertyBool( "fm.audiobox.stream.enabled" ) ) {
      String repository = getProperty( "fm.audiobox.stream.repository" );
      Error error;
      if ( !permissions.isLocal() ) error = error( Texts.error_stream_is_not_enabled );
      else if ( "".equals( repository ) ) error = error( Texts.error_no_stream_folder_specified );
      else if ( !new File( repository ).exists() ) error = error( Texts.error_invalid_stream_folder );
      else error = initStreamer( getLocalPlaylist() );
      if ( error != null ) errors.add( error );
    }
    return errors;
  }

  public static synchronized Error initUploader( Playlist playlist ) {
    // The old uploader is destroyed first, so two never watch at once; the repository is read from
    // the settings at call time.
    destroyUploader();
    uploader = new UploaderService();
    return uploader.init( new File( getProperty( "fm.audiobox.upload.repository" ) ), playlist );
  }

  public static synchronized Error initStreamer( Playlist playlist ) {
    destroyStreamer();
    streamer = new StreamerService();
    return streamer.init( new File( getProperty( "fm.audiobox.stream.repository" ) ), false, playlist );
  }

  public static synchronized void destroyUploader() {
    if ( uploader != null ) {
      uploader.destroy();
      // Cleared, so a second destroy does nothing.
      uploader = null;
    }
  }

  public static synchronized void destroyStreamer() {
    if ( streamer != null ) {
      streamer.destroy();
      streamer = null;
    }
  }

  /**
   * Not synchronized itself; each of the two calls it makes takes the class lock separately.
   */
  public static void destroyApplication() {
    destroyUploader();
    destroyStreamer();
  }

  /** Destroys every media file of the local playlist on the cloud; the error, or null */
  public static Error clearStreamFolderAndPlaylist() {
    try {
      // Fetches the local playlist's media files and destroys them as one batch through a
      // MediaFiles built on the configuration.
      MediaFiles mediaFiles = getLocalPlaylist().getMediaFilesHashesMap( false );
      new MediaFiles( getAbxConfig() ).destroy( mediaFiles );
      return null;
    } catch ( ServiceException e ) {
      log.error( "Cannot clear the local playlist", e );
      return error( e.getMessage() );
    } catch ( LoginException e ) {
      log.error( "Cannot clear the local playlist", e );
      return error( e.getMessage() );
    }
  }

  /** Deletes a service's DB file, kept in the repository folder or beside the repository file */
  public static void removeDatabaseFile( String repository, String dbFileName ) {
    // An empty repository means no folder is set, so nothing is deleted.
    if ( "".equals( repository ) ) return;
    File repo = new File( repository );
    // A folder holds the DB itself; for a file, the DB sits in its parent. Example:
    // "/music/list.m3u" deletes "/music/" plus dbFileName.
    File folder = repo.isDirectory() ? repo : repo.getParentFile();
    // A missing file makes delete return false, so nothing is logged.
    if ( folder != null && new File( folder, dbFileName ).delete() ) {
      log.info( "Removed database " + dbFileName + " in " + folder.getAbsolutePath() );
    }
  }
}
