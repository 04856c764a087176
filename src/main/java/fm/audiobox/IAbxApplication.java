package fm.audiobox;

import ch.qos.logback.classic.Level;

import fm.audiobox.interfaces.IConfiguration;
import fm.audiobox.interfaces.ILoginExceptionHandler;
import fm.audiobox.interfaces.IServiceExceptionHandler;
import fm.audiobox.services.IService;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Collections;

import org.apache.commons.cli.CommandLine;
import org.slf4j.LoggerFactory;

/**
 * Base of the console and desktop front ends: the running application, the platform flags and the
 * paths the application works with.
 */
public abstract class IAbxApplication {

  public enum MSG_TYPE { ERROR, WARN, INFO, QUESTION }

  public static final String OS = System.getProperty( "os.name" ).toLowerCase();
  public static final boolean WINDOWS = OS.startsWith( "windows" );
  public static final boolean MAC = OS.startsWith( "mac os" );
  public static final boolean LINUX = OS.startsWith( "linux" );

  /** This machine's IPv4 address on the LAN, null when it has none */
  public static final String LOCAL_LAN_IP = findLanIp();

  private static IAbxApplication application;

  protected String[] commandLineArguments = new String[ 0 ];

  public void setLaunchArguments( String[] args ) {
    this.commandLineArguments = args;
  }

  protected static void _setApplication( IAbxApplication app ) {
    application = app;
  }

  public static IAbxApplication getApplication() {
    return application;
  }

  public abstract boolean start( IConfiguration.Environments env, CommandLine cmdLine );
  public abstract void start();
  public abstract void close();
  public abstract void restart( boolean interaction );
  public abstract void navigate( String url );
  public abstract void showToolTipNotification( String title, String text, boolean autohide );
  public abstract int notifyQuestion( String message, int style );
  public abstract void notifyMessage( String message, boolean messageBox, MSG_TYPE type );
  public abstract void notifyIdling( IService service );
  public abstract void show( String message, boolean msgbox, MSG_TYPE type );
  public abstract void hide();
  public abstract void notifySocketState( boolean state );
  public abstract void notifySyncing( IService service );
  public abstract boolean canUpdateApplication();
  public abstract void performUpdates( File currentJarFile, File newJarFile, long version );
  public abstract ILoginExceptionHandler getLoginExceptionHandler();
  public abstract IServiceExceptionHandler getServiceExceptionHandler();

  /** Sets the level of the "fm.audiobox" logger, e.g. "error" or "info" */
  public void setLogLevel( String level ) {
    ( (ch.qos.logback.classic.Logger) LoggerFactory.getLogger( "fm.audiobox" ) ).setLevel( Level.toLevel( level ) );
  }

  /** Checks for updates away from the caller's thread, so the window stays responsive */
  public static void checkForUpdates( final boolean interactive ) {
    new Thread( "updates" ) {
      public void run() {
        Updates.checkUpdates( interactive );
      }
    }.start();
  }

  public static InputStream getResourceAsStream( String path ) {
    return IAbxApplication.class.getClassLoader().getResourceAsStream( path );
  }

  /** The per-user folder of settings and logs, created when missing */
  public static String getWorkingDirectory() {
    File dir = new File( System.getProperty( "user.home" ), ".audiobox.fm" );
    dir.mkdirs();
    return dir.getAbsolutePath();
  }

  /** Path of the running jar (or classes folder) */
  public static String getAppDir() {
    try {
      return new File( IAbxApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI() ).getAbsolutePath();
    } catch ( URISyntaxException e ) {
      return new File( IAbxApplication.class.getProtectionDomain().getCodeSource().getLocation().getPath() ).getAbsolutePath();
    }
  }

  /** "1.2.0" gives 120: the digits of the version as one number */
  public static long versionStringToNumber( String version ) {
    String digits = version == null ? "" : version.replaceAll( "[^0-9]", "" );
    return digits.isEmpty() ? 0 : Long.parseLong( digits );
  }

  /** URL-decodes the path of a file URL: "%20" becomes " " */
  public static String decodePath( String path ) {
    try {
      return URLDecoder.decode( path.replace( "+", "%2B" ), "UTF-8" );
    } catch ( UnsupportedEncodingException e ) {
      return path;
    }
  }

  private static String findLanIp() {
    try {
      for ( NetworkInterface nic : Collections.list( NetworkInterface.getNetworkInterfaces() ) ) {
        if ( !nic.isUp() || nic.isLoopback() ) continue;
        for ( InetAddress address : Collections.list( nic.getInetAddresses() ) ) {
          if ( address instanceof Inet4Address ) return address.getHostAddress();
        }
      }
    } catch ( Exception e ) {
      // no network: no LAN address
    }
    return null;
  }
}
