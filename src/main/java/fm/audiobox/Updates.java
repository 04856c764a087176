/*
 * Lets one check run at a time. The check turns both the running configuration's version and the
 * version in the API's /desktop/version JSON into digits-only numbers. When the server's number is
 * greater and the application allows updating, it downloads /desktop/download beside the running
 * jar and passes both jars to performUpdates. The return value tells whether a newer version was
 * found, even when the download later fails.
 */
package fm.audiobox;

import com.google.gson.JsonParser;

import fm.audiobox.IAbxApplication.MSG_TYPE;
import fm.audiobox.configurations.Response;
import fm.audiobox.core.Connector;
import fm.audiobox.i18n.Texts;
import fm.audiobox.interfaces.IConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the cloud for the newest desktop version and, when it is newer than the running one,
 * downloads it beside the running jar and hands it to the application to replace itself.
 */
public class Updates {

  private static final Logger log = LoggerFactory.getLogger( Updates.class );

  /**
   * Guarded by the Updates.class lock and cleared in a finally block, so a failed check does not
   * block later ones.
   */
  private static boolean running = false;

  /** @return whether a newer version was found */
  public static boolean checkUpdates( boolean interactive ) {
    IAbxApplication app = IAbxApplication.getApplication();
    synchronized ( Updates.class ) {
      // A second call made during a check returns false at once; only an interactive call tells
      // the user.
      if ( running ) {
        if ( interactive ) app.notifyMessage( Texts.updates_already_running, true, MSG_TYPE.WARN );
        return false;
      }
      running = true;
    }
    try {
      return check( app, interactive );
    } finally {
      synchronized ( Updates.class ) {
        running = false;
      }
    }
  }

  private static HttpURLConnection open( String path ) throws IOException {
    return new Connector( StaticAudioBox.getAbxConfig() ).open( "GET", IConfiguration.Connectors.API, path );
  }

  private static boolean check( IAbxApplication app, boolean interactive ) {
    // Example: running "1.2.0" gives 120, and a server "1.3.0" gives 130, which counts as newer.
    long current = IAbxApplication.versionStringToNumber( StaticAudioBox.getAbxConfig().getVersion() );
    long newest = 0;
    try {
      HttpURLConnection connection = open( "/desktop/version" );
      // Any status other than 200 leaves newest at 0, so the comparison below reports no updates.
      if ( connection.getResponseCode() == 200 ) {
        String answer = Response.streamToString( connection.getInputStream() );
        newest = IAbxApplication.versionStringToNumber( JsonParser.parseString( answer ).getAsJsonObject().get( "version" ).getAsString() );
      }
    } catch ( Exception e ) {
      log.error( "Cannot check for updates", e );
      if ( interactive ) app.notifyMessage( Texts.updates_error, true, MSG_TYPE.ERROR );
      return false;
    }

    if ( newest <= current ) {
      log.info( "No updates: running " + current + ", newest " + newest );
      if ( interactive ) app.notifyMessage( Texts.no_updates_found, true, MSG_TYPE.INFO );
      return false;
    }

    log.warn( "New version found: " + newest );
    // A newer version exists but this front end cannot replace itself, so the result is true with
    // nothing downloaded.
    if ( !app.canUpdateApplication() ) return true;

    File runningJar = new File( IAbxApplication.getAppDir() );
    // Example: newest 130 gives "updates_130.jar" in the running jar's folder.
    File newJar = new File( runningJar.getParentFile(), "updates_" + newest + ".jar" );
    // Write access is checked before downloading, so no partial jar is started.
    if ( !runningJar.getParentFile().canWrite() ) {
      log.error( "Cannot write into " + runningJar.getParent() );
      app.notifyMessage( Texts.updates_error_cannot_write_file, true, MSG_TYPE.ERROR );
      return true;
    }

    app.showToolTipNotification( Texts.updates_running_tooltip_title, Texts.updates_running_tooltip_description, true );
    try {
      InputStream in = open( "/desktop/download" ).getInputStream();
      try {
        Files.copy( in, newJar.toPath(), StandardCopyOption.REPLACE_EXISTING );
      } finally {
        in.close();
      }
    } catch ( IOException e ) {
      log.error( "Cannot download the update", e );
      // The partial download is removed so it cannot be taken for a complete jar.
      newJar.delete();
      app.notifyMessage( Texts.updates_error, true, MSG_TYPE.ERROR );
      return true;
    }

    app.performUpdates( runningJar, newJar, newest );
    return true;
  }
}
