/*
 * Runs the application from a console. start applies an optional log level and sets the
 * environment, then claims the single-instance registration. It then calls populateProperties,
 * which loads the settings, merges command-line options into them and saves them back. Only after
 * that does it log in, print the user's statistics, optionally clear the desktop stream data and
 * initialise the services. Messages, tooltips and browser requests are printed to standard output,
 * and questions are always answered yes. close and restart both end the process through
 * System.exit after releasing the instance registration.
 */
package fm.audiobox;

import ch.qos.logback.classic.Level;

import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.User;
import fm.audiobox.i18n.Texts;
import fm.audiobox.instance.InstanceManager;
import fm.audiobox.interfaces.IConfiguration;
import fm.audiobox.interfaces.ILoginExceptionHandler;
import fm.audiobox.interfaces.IServiceExceptionHandler;
import fm.audiobox.services.IService;
import fm.audiobox.services.StreamerService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.eclipse.swt.SWT;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CLIApplication extends IAbxApplication {
  
  private static final Logger log = LoggerFactory.getLogger(CLIApplication.class);
  
  /**
   * Option names looked up on the parsed command line; populateProperties reads the literal
   * "config", which equals CONFIG_CMD_LINE, so renaming one means changing the other.
   */
  public static final String EMAIL_CMD_LINE           = "u";
  public static final String PWD_CMD_LINE             = "p";
  public static final String CONFIG_CMD_LINE          = "config";
  public static final String DESKTOP_ITUNES_CMD_LINE  = "desktop_itunes";
  public static final String CLOUD_ITUNES_CMD_LINE    = "cloud_itunes";
  public static final String CLOUD_PATH_CMD_LINE      = "cloud_path";
  public static final String DESKTOP_PATH_CMD_LINE    = "desktop_path";
  public static final String CLEAR_DESKTOP_CMD_LINE   = "clear_desktop";
  
  public CLIApplication() {
    _setApplication(this);
  }
  
  @Override
  public boolean start( IConfiguration.Environments env, CommandLine cmdLine ) {
    
    // Only the values "info" and "debug" change the "fm.audiobox" logger; any other value leaves
    // its configured level. The cast succeeds only while Logback is the SLF4J binding.
    if ( cmdLine.hasOption( "log" ) ) {
      ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger( "fm.audiobox" );
      String level = cmdLine.getOptionValue( "log" );
      if ( level.equals( "info" ) ) {
        rootLogger.setLevel( Level.INFO );
      } else if ( level.equals( "debug" ) ) {
        rootLogger.setLevel( Level.DEBUG );
      }
    }
    
    log.info( "Starting application" );
    
    StaticAudioBox.getAudioBox().setEnvironment( env );
    
    // register the unique instance
    if ( InstanceManager.registerInstance() != InstanceManager.Status.OK ) {
      
      // Another running instance holds the registration, so report it and shut down; close ends
      // the process with System.exit.
      this.notifyMessage( Texts.application_already_running, true, MSG_TYPE.ERROR );
      close();
      return false;
    }
    
    // loading and check data struct..
    if ( this.populateProperties( cmdLine ) ) {
      
      // destroy application before performing login
      StaticAudioBox.destroyApplication();
      
      // A LoginException here only logs the settings path and returns false; it does not go
      // through getLoginExceptionHandler. A ServiceException is handed to fireGlobally instead.
      try {
        StaticAudioBox.login();
        printUserData( StaticAudioBox.getCurrentUser() );
      } catch ( LoginException e ) {
        log.error( "Login error using configuration: " + StaticAudioBox.SETTINGS_FILE_PATH );
        return false;
      } catch ( ServiceException e ) {
        
        e.fireGlobally();
        return false;
      }
      
      // Collects errors from the optional desktop clearing and from initApplication; a null result
      // from clearStreamFolderAndPlaylist means it succeeded.
      List<fm.audiobox.core.models.Error> errors = new ArrayList<fm.audiobox.core.models.Error>();
      
      // start application correctly
      if ( cmdLine.hasOption( CLIApplication.CLEAR_DESKTOP_CMD_LINE ) ) {
        fm.audiobox.core.models.Error err = StaticAudioBox.clearStreamFolderAndPlaylist();
        // TODO review this stuff..
        if ( err != null ) {
          errors.add( err );
        }
      }
      
      errors.addAll( StaticAudioBox.initApplication() );
      
      boolean ok = errors.size() == 0;
      
      // All messages are joined one per line into a single printed block; for example, errors "A"
      // and "B" give "A\nB\n". Updates are checked only when the list is empty.
      if ( !ok ) {
        String errors_string = "";
        for ( fm.audiobox.core.models.Error err : errors ) {
          errors_string += err.getMessage() + "\n";
        }
        
        IAbxApplication
          .getApplication()
          .notifyMessage( errors_string, 
                          true, 
                          MSG_TYPE.ERROR );
      } 
      else {
        
        // check for updates
        Updates.checkUpdates( false );
      }
      
      // Returns true even when initialisation reported errors; false comes only from a failed
      // settings load or save, or from a failed login.
      return true;
     
    } else {
      return false;
    }
  }
  
  /**
   * With --config, settings are loaded from that path and no other option is applied. Otherwise
   * the default file is loaded and --clear_desktop, credentials and paths override the loaded
   * values. Both branches save the settings before returning true, and any load or save
   * IOException is logged and gives false.
   */
  private boolean populateProperties( CommandLine cmdLine ) {
    
    // loading data structure
    if ( cmdLine.hasOption( "config" ) ) {
      // Specific property file overridden..
      StaticAudioBox.SETTINGS_FILE_PATH = cmdLine.getOptionValue( "config" );
      
      try {
        StaticAudioBox.loadSettings();
      } catch ( IOException e ) {
        log.error( "Failed load settings file", e );
        return false;
      }
    } else {
      // default
      
      try {
        StaticAudioBox.loadSettings();
      } catch ( IOException e ) {
        log.error( "Error opening configuration file: " + StaticAudioBox.SETTINGS_FILE_PATH, e );
        return false;
      }
      
      //check for clear desktop and instantly remove db file
      
      if ( cmdLine.hasOption( CLIApplication.CLEAR_DESKTOP_CMD_LINE ) ) {
        String folder = StaticAudioBox.getProperty( "fm.audiobox.stream.repository" );
        if ( folder != null && !"".equals( folder ) ) {
          // Deletes the stream database only when the stream repository property is non-empty;
          // this happens before login, while start later clears the stream folder and playlist.
          StaticAudioBox.removeDatabaseFile( folder, StreamerService.getDBFileName() );
        }
      }
      
      if ( cmdLine.hasOption( EMAIL_CMD_LINE ) ) {
        StaticAudioBox.setEmail( cmdLine.getOptionValue( EMAIL_CMD_LINE ) );
      }
      
      if ( cmdLine.hasOption( PWD_CMD_LINE ) ) {
        StaticAudioBox.setPassword( cmdLine.getOptionValue( PWD_CMD_LINE ) );
      }
      
      // A desktop path enables streaming, with service type itunes when --desktop_itunes is also
      // given and folder_watcher otherwise; --desktop_itunes without --desktop_path has no effect.
      if ( cmdLine.hasOption( DESKTOP_PATH_CMD_LINE ) ) {
        StaticAudioBox.setProperty( "fm.audiobox.stream.enabled", String.valueOf( true ) );
        StaticAudioBox.setProperty( "fm.audiobox.stream.repository", cmdLine.getOptionValue( DESKTOP_PATH_CMD_LINE ) );
        
        if ( cmdLine.hasOption( DESKTOP_ITUNES_CMD_LINE ) ) {
          StaticAudioBox.setProperty( "fm.audiobox.stream.service-type", IService.ServiceType.itunes.toString() );
        }
        else {
          
          StaticAudioBox.setProperty( "fm.audiobox.stream.service-type", IService.ServiceType.folder_watcher.toString() );
        }
      }
      
      // Same rule for uploads: --cloud_itunes matters only together with --cloud_path.
      if ( cmdLine.hasOption( CLOUD_PATH_CMD_LINE ) ) {
        StaticAudioBox.setProperty( "fm.audiobox.upload.enabled", String.valueOf( true ) );
        StaticAudioBox.setProperty( "fm.audiobox.upload.repository", cmdLine.getOptionValue( CLOUD_PATH_CMD_LINE ) );
        
        if ( cmdLine.hasOption( CLOUD_ITUNES_CMD_LINE ) ) {
          StaticAudioBox.setProperty( "fm.audiobox.upload.service-type", IService.ServiceType.itunes.toString() );
        } else {
          StaticAudioBox.setProperty( "fm.audiobox.upload.service-type", IService.ServiceType.folder_watcher.toString() );
        }
      }
      
    }
    
    try {
      StaticAudioBox.saveSettings();
      return true;
    } catch ( FileNotFoundException e ) {
      log.error( "Settings file not found", e );
      return false;
    } catch ( IOException e ) {
      log.error( "Error saving settings", e );
      return false;
    }
  }
  
  private void printUserData( User user ) {
    
    // Prints the real name when it is non-empty, and the username otherwise.
    if ( user.getRealName() != null && !"".equals( user.getRealName() ) ) {
      System.out.println( "Real name: " + user.getRealName() );
    } else {
      System.out.println( "Username: " + user.getUsername() );
    }
    System.out.println( "Media files count: " + String.valueOf( user.getMediaFilesCount() ) );
    System.out.println( "Playlists count: " + String.valueOf( user.getPlaylistsCount() ) );
    System.out.println( "Total play count: " + String.valueOf( user.getTotalPlayCount() ) );
  }
  
  /**
   * Console mode does all its work in start(env, cmdLine), so this overload does nothing.
   */
  @Override
  public void start() {
    // no returning data..
  }
  
  @Override
  public void close() {
    // Order matters: services are destroyed and the instance is unregistered before the process
    // exits with status 0.
    log.info( "Application is closing" );
    StaticAudioBox.destroyApplication();
    InstanceManager.unregisterInstance();
    log.warn( "Exit!" );
    System.exit( 0 );
  }
  
  @Override
  public void restart( boolean interaction ) {
    File appDir = new File( IAbxApplication.getAppDir() );
    // Relaunches through "AudioBoxDesktop" in the parent of the app directory, followed by the
    // original arguments; for example, arguments {"-u","x"} give {parent + "/AudioBoxDesktop",
    // "-u", "x"}.
    String app = appDir.getParentFile().getAbsolutePath() + "/AudioBoxDesktop";
    String[] commands = new String[ commandLineArguments.length + 1 ];
    
    commands[0] = app;
    
    for ( int i = 0; i < commandLineArguments.length; i++ ) {
      commands[i+1] = commandLineArguments[i];
    }
    
    log.info( "Restarting application via: " + app );
    // The registration is released before launching, because a new process's start refuses to run
    // while it is held. close then exits this process whether or not exec succeeded.
    InstanceManager.unregisterInstance();
    try {
      Runtime.getRuntime().exec( commands );
    } catch ( IOException e ) {
      log.error( "Error occurred while restarting", e );
      notifyMessage( Texts.error_restart_manually_application, true, MSG_TYPE.WARN );
    }
    close();
  }
  
  @Override
  public void performUpdates( File currentJarFile, File newJarFile, long version ) {
    // renameTo reports failure by returning false rather than throwing. On failure the user is
    // told, sent to the download page and a report is filed; on success restart(true) relaunches
    // the process.
    currentJarFile.setWritable( true );
    boolean move = newJarFile.renameTo( currentJarFile );
    
    if ( move == false ) {
      log.error( "Cannot move the file :-/  updates went wrong" );
      
      IAbxApplication.getApplication()
                      .notifyMessage( Texts.updates_error_cannot_move_file, true, MSG_TYPE.ERROR );
        
      IAbxApplication.getApplication().navigate( "http://vendor.example/downloads" );
      StaticReport.report( "Cannot exec updates moving jar file", currentJarFile.getAbsolutePath() );
    } else {
      log.info( "everything went ok! Ask for restarting" );
      IAbxApplication.getApplication().restart( true );
    }
  }
  
  @Override
  public void navigate( String url ) {
    // There is no browser in console mode, so the address is only printed.
    System.out.println( "Open browser and navigate to: " + url );
  }
  
  @Override
  public void notifyIdling( IService service ) {
    // no idle in CLI case
  }
  
  @Override
  public void show( String message, boolean msgbox, MSG_TYPE type ) {
    // Null messages are dropped; anything else is printed via notifyMessage.
    if ( message != null ) {
      notifyMessage( message, msgbox, type );
    }
  }
  
  @Override
  public void hide() {
    // nothing to do here in console version..
  }
  
  @Override
  public void showToolTipNotification( String title, String text, boolean autohide ) {
    
    // TODO Just print for now.. does android version show a tooltip in the status bar?
    notifyMessage( title + " :: " + text, true, MSG_TYPE.INFO );
  }
  
  // must be overridden in your specific application's implementation
  @Override
  public void notifyMessage( String message, boolean messageBox, MSG_TYPE style ) {
    
    // The messageBox flag is ignored. For example, style ERROR and message "x" print "\n*** ERROR
    // ***\n- x -\n".
    StringBuffer msg = new StringBuffer();
    
    msg.append( "\n*** " + style.toString().toUpperCase() + " ***\n" );
    msg.append( "- " + message + " -\n" );
    
    System.out.println( msg.toString() );
  }

  /**
   * Ignores the style and always answers yes, so any confirmation, such as a restart prompt, is
   * accepted automatically.
   */
  @Override
  public int notifyQuestion( String message, int style ) {
    
    // just return the positive answer
    return SWT.YES;
  }
  
  @Override
  public void notifySocketState( boolean state ) {
  }
  
  @Override
  public void notifySyncing( IService service ) {
  }
  
  /**
   * Never prompts; updates are always allowed in console mode.
   */
  @Override
  public boolean canUpdateApplication() {
    // console mode has to be updated!
    return true;
  }
  
  @Override
  public ILoginExceptionHandler getLoginExceptionHandler() {
    // Logs, destroys the services and prints the warning with the error code, then calls close,
    // which exits the process.
    return new ILoginExceptionHandler() {
      
      @Override
      public void handle( LoginException exception ) {

        log.error( "Invalid credentials" );    
        
        StaticAudioBox.destroyApplication();
        notifyMessage( Texts.loginError( String.valueOf( exception.getErrorCode() ) ), false, MSG_TYPE.WARN );
        
        close();
      }
    };
  }
  
  @Override
  public IServiceExceptionHandler getServiceExceptionHandler() {
    // Logs with the stack trace, prints the warning and files a report; unlike the login handler,
    // it leaves the process running.
    return new IServiceExceptionHandler() {
      
      @Override
      public void handle( ServiceException exception ) {
        log.error( "Connection error", exception );        
        notifyMessage( Texts.serviceError( String.valueOf( exception.getErrorCode() ) ), true, MSG_TYPE.WARN );
        
        StaticReport.report( exception, null );
      }
    };
  }
  
}
