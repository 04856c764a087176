/*
 * Runs the desktop window with SWT. start(env, cmdLine) sets the log level and environment,
 * creates the Display and loads settings. It then shows either the disclaimer shell or the main
 * shell; the main shell is used only after the single-instance registration succeeds. It then runs
 * the event loop until the stored shell is disposed. The no-arg start opens the window, tray icon
 * and tabbed view and checks for updates. Display, shell, view and tray item are static fields
 * read by the static helpers, so display must exist before any of them are called. Most
 * notifications and update steps are delegated to the platform object from PlatformFactory.
 */
package fm.audiobox;

import ch.qos.logback.classic.Level;

import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.i18n.Texts;
import fm.audiobox.instance.InstanceManager;
import fm.audiobox.interfaces.IConfiguration;
import fm.audiobox.interfaces.ILoginExceptionHandler;
import fm.audiobox.interfaces.IServiceExceptionHandler;
import fm.audiobox.listeners.TrayIconListener;
import fm.audiobox.menus.TrayIconMenu;
import fm.audiobox.msg.ManagerMessage;
import fm.audiobox.platforms.PlatformFactory;
import fm.audiobox.services.IService;
import fm.audiobox.views.DisclaimerApplication;
import fm.audiobox.views.TabbedApplication;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUIApplication extends IAbxApplication {
  
  private static final Logger log = LoggerFactory.getLogger(  GUIApplication.class );
  
  /**
   * Fixed window size, used both for setSize and by center.
   */
  public static final int WIDTH = 440;
  public static final int HEIGHT = 460;
  
  /**
   * Shared static state: display is created once in start, and shell is the window whose disposal
   * ends the event loop.
   */
  private static Display display = null;
  private static Shell shell = null;
  private static TabbedApplication mainView = null;
  private static TrayItem trayItem;
  
  public GUIApplication() {
    _setApplication( this );
  }
  
  @Override
  public boolean start( IConfiguration.Environments env, CommandLine cmdLine ) {
    
    // Same handling as the console version: only "info" and "debug" change the level.
    if ( cmdLine.hasOption( "log" ) ) {
      ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger( "fm.audiobox" );
      String level = cmdLine.getOptionValue( "log" );
      if ( level.equals( "info" ) ) {
        rootLogger.setLevel( Level.INFO );
      } else if ( level.equals( "debug" ) ) {
        rootLogger.setLevel( Level.DEBUG );
      }
    }
    
    StaticAudioBox.getAudioBox().setEnvironment( env );
    
    log.info( "Starting application" );
    log.warn( "Settings file is: " + StaticAudioBox.SETTINGS_FILE_PATH );
    
    Display.setAppName( "AudioBox.fm Desktop" );
    Display.setAppVersion( StaticAudioBox.getAudioBox().getConfiguration().getVersion() );
    
    display = new Display();
    
    try {
      // A load failure is only logged; startup continues with the settings already in memory.
      StaticAudioBox.loadSettings();
    } catch ( IOException e ) {
      log.error( "Failed load settings file", e );
    }
    
    // Until the disclaimer flag is set, the disclaimer shell drives the event loop, and neither
    // the instance registration nor the main window happens here.
    boolean disclaimer = StaticAudioBox.getPropertyBool( "fm.audiobox.disclaimer_1" );
    
    if ( !disclaimer ) {
      shell = DisclaimerApplication.create();
    } else {
      // inizializzazione della shell e aggiunta aspetto grafico
      shell = createShell( display );

      // register the unique instance
      if ( InstanceManager.registerInstance() != InstanceManager.Status.OK ) {
        
        // close disposes the display and exits the process.
        this.notifyMessage( Texts.application_already_running, true, MSG_TYPE.ERROR );
        close();
        return false;
      }
      
      // Opens the main window on the shell just created.
      start();

    }

    // event loop
    while ( !shell.isDisposed() ) {
      // readAndDispatch returns false when no events are pending, and the thread then sleeps until
      // the next one arrives.
      if ( !display.readAndDispatch() )
        display.sleep();
    }

    // A disposed display exits at once; otherwise start returns true once the loop ends.
    if ( display.isDisposed() ) {
      log.warn( "Forced Exit!" );
      // immediate exit forced
      System.exit( 0 );
    }
    
    log.warn( "App seems ended" );
    
    return true;
  }
  
  @Override
  public void start() {
    
    // Prefers the stored shell, then the active one, and builds a new main shell only if neither
    // is usable.
    if ( shell == null ) {
      shell = display.getActiveShell();
    }
    
    if ( shell == null || shell.isDisposed() ) {
      shell = createShell( display );
    }
    
    PlatformFactory.getPlatform().addListeners( shell );
    
    shell.open();
    createSystemTray();
    // 0x1000000 has none of the bits setTrayImage tests, so the first icon is the plain
    // "tray_icon".
    setTrayImage( 0x1000000 );
    
    // Loading settings and saving into the local map
    try {
      // Settings are loaded again here; a failure shows a message and startup continues.
      StaticAudioBox.loadSettings();
    } catch ( Exception e ) {
      ManagerMessage.viewMessage( Texts.get( Texts.file_not_loaded, StaticAudioBox.SETTINGS_FILE_PATH ), MSG_TYPE.ERROR );
    }

    boolean updatesFound = Updates.checkUpdates( false );
    
    mainView = new TabbedApplication( shell );

    // The view is told to go on only when no update was found, since draw receives !updatesFound.
    mainView.draw( !updatesFound );
  }
  
  private static Shell createShell( Display display ) {
    // Window style comes from the platform; the window gets the fixed size and the icon set and is
    // centred on the primary monitor.
    Shell s = new Shell( display, PlatformFactory.getPlatform().getShellStyle() );
    s.setText( "AudioBox.fm Desktop" );

    s.setSize( WIDTH, HEIGHT );
    s.setImages( getShellIcons( display ) );
    
    center( s );

    return s;
  }

  /**
   * Builds six new icon Images on each call from bundled resources, using the static display
   * field.
   */
  public static Image[] getShellIcons( Display disp ) {
    
    Image img16 = new Image( display, IAbxApplication.getResourceAsStream( "icons/audiobox_16.png" ) );
    Image img32 = new Image( display, IAbxApplication.getResourceAsStream( "icons/audiobox_32.png" ) );
    Image img48 = new Image( display, IAbxApplication.getResourceAsStream( "icons/audiobox_48.png" ) );
    Image img64 = new Image( display, IAbxApplication.getResourceAsStream( "icons/audiobox_64.png" ) );
    Image img128 = new Image( display, IAbxApplication.getResourceAsStream( "icons/audiobox_128.png" ) );
    Image img256 = new Image( display, IAbxApplication.getResourceAsStream( "icons/audiobox_256.png" ) );

    return new Image[] { img16, img32, img48, img64, img128, img256 };
  }
  
  public static Display getDisplay() {
    return display;
  }

  /**
   * Follows the active shell when there is one, so dialogs open over the window in front;
   * otherwise returns the stored shell, which may be null. The stored shell, which the event loop
   * watches, stays the main window.
   */
  public static Shell getShell() {
    
    if ( display.getActiveShell() == null ) {
      log.info( "Display has not an active shell" );
    } else {

      // we don't care in which tab we are now..
      return display.getActiveShell();
    }

    return shell;
  }
  
  public static TrayItem getTrayItem() {
    return GUIApplication.trayItem;
  }
  
  public static TabbedApplication getView() {
    return GUIApplication.mainView;
  }
  
  /**
   * <p>
   * Creates the system tray icon with its own menu
   * </p>
   */
  private static void createSystemTray() {

    // The tray item is stored statically for setTrayImage and setTrayIconToolTipText. The menu,
    // listener and tray tip each get a fresh Shell on the default display.
    Tray tray = display.getSystemTray();

    trayItem = new TrayItem( tray, SWT.NONE );

    TrayIconMenu menu = TrayIconMenu.createMenu( new Shell() );
    TrayIconListener.createSystemTrayIcon( new Shell(), trayItem, menu );
    PlatformFactory.getPlatform().createTrayTip( new Shell(), trayItem );
  }
  
  @Override
  public void close() {
    
    // Disposes whichever shell getShell returns (the active one if any), unregisters the instance
    // and disposes the display, then exits with status 0.
    log.info( "Application is closing" );
    StaticAudioBox.destroyApplication();
    
    Shell shell = getShell();
    if ( shell != null && !shell.isDisposed() ) {
      shell.dispose();
    }
    
    InstanceManager.unregisterInstance();
    if ( !display.isDisposed() ) {
      display.dispose();
    }
    
    log.warn( "Exit!" );
    System.exit( 0 );
  }

  @Override
  public void restart( boolean ask ) {
    
    try {
      
      // Any answer other than SWT.YES returns without closing. After an accepted or unasked
      // restart, close runs whether the platform restart succeeded or threw.
      if ( ask ) {
        int result = notifyQuestion( Texts.error_force_restart_after_updates, SWT.NONE | SWT.ICON_QUESTION | SWT.YES | SWT.NO );
        if ( result != SWT.YES ) {
          return;
        }
      }
      
      PlatformFactory.getPlatform().restart( getAppDir() );
      
    } catch ( IOException e ) {
      log.error( "Cannot restart", e );
      ManagerMessage.viewMessage( Texts.error_cannot_restart, MSG_TYPE.ERROR );
    }

    close();
  }
  
  @Override
  public void navigate( String url ) {
    // Opens the address with the operating system's default handler.
    Program.launch( url );
  }
  
  // typed methods ------------------------------------------------------------
  
  /**
   * <p>
   * Shows or hide a new tooltip notification
   * <p>
   * 
   * @param title
   *          The title of the notification window
   * @param text
   *          The content text message
   * @param auto_hide
   *          Close the popup automatically
   * @see GUIApplication
   */
  @Override
  public void showToolTipNotification( String title, String text, boolean auto_hide ) {
    PlatformFactory.getPlatform().showToolTipNotification( title, text, auto_hide );
  }
  
  /**
   * Set tray icon text notification
   * 
   * @param msg
   *          The text notification to show
   * 
   */
  public static void setTrayIconToolTipText( String msg ) {
    // Before createSystemTray runs, trayItem is null and the text is silently dropped.
    if ( trayItem != null && !trayItem.isDisposed() ) {
      trayItem.setToolTipText( msg );
    }
  }
  
  /**
   * Set the tray icon image
   * 
   * @param state
   *          The state flags of the tray icon
   * 
   */
  public static void setTrayImage( int state ) {
    // connection state flags
    boolean socket_state = ( state & 0x4000000 ) != 0;
    
    // The icon gets "_error" only when bit 0x8000000 is set without 0x4000000. For example,
    // 0x8000000 gives "tray_icon_error", 0xA000000 gives "tray_icon_error_active" and 0x6000000
    // gives "tray_icon_active".
    if ( !socket_state ) {
      socket_state = ( state & 0x8000000 ) == 0;
    }
    
    String icon = "tray_icon";
    
    if ( !socket_state )
      icon += "_error";
    // activity flag
    if ( ( state & 0x2000000 ) != 0 )
      icon += "_active";
    
    if ( trayItem != null && !trayItem.isDisposed() ) {
      // Loads a new Image from resources on every call.
      trayItem.setImage( new Image( display, IAbxApplication.getResourceAsStream( "icons/" + icon + ".png" ) ) );
    } 
  }
  
  public static void center( Shell shell ) {
    Monitor primary = display.getPrimaryMonitor();
    Rectangle bounds = primary.getBounds();

    // Uses the fixed WIDTH and HEIGHT rather than the shell's real size. For example, a 1920x1080
    // monitor at 0,0 gives x = (1920 - 440) / 2 = 740 and y = (1080 - 460) / 2 = 310.
    int x = bounds.x + ( bounds.width - WIDTH ) / 2;
    int y = bounds.y + ( bounds.height - HEIGHT ) / 2;
    
    shell.setLocation( x, y );
  }
  
  @Override
  public int notifyQuestion( String message, int style ) {
    // Calls the platform's show before opening a modal MessageBox on the current shell; the result
    // is the SWT id of the pressed button, for example SWT.YES.
    PlatformFactory.getPlatform().show();
    Shell shell = getShell();
    MessageBox dialog = new MessageBox( shell, style );
    dialog.setText( "AudioBox.fm Desktop" );
    dialog.setMessage( message );
    return dialog.open();
  }
  
  @Override
  public void notifyMessage( String message, boolean messageBox, MSG_TYPE type ) {
    PlatformFactory.getPlatform().show( message, messageBox, type );
  }
  
  @Override
  public void notifyIdling( IService service ) {
    PlatformFactory.getPlatform().notifyIdling( service );
  }
  
  @Override
  public void show( String message, boolean msgbox, MSG_TYPE type ) {
    PlatformFactory.getPlatform().show( message, msgbox, type );
  }
  
  @Override
  public void hide() {
    PlatformFactory.getPlatform().hide();
  }
  
  @Override
  public void notifySocketState( boolean state ) {
    PlatformFactory.getPlatform().notifySocketState( state );
  }
  
  @Override
  public void notifySyncing( IService service ) {
    PlatformFactory.getPlatform().notifySyncing( service );
  }
  
  @Override
  public boolean canUpdateApplication() {
    
    // True only when the platform prompt returns SWT.YES.
    if ( PlatformFactory.getPlatform().askForUpdates() == SWT.YES ) {
      return true;
    } else {
      return false;
    }
  }
  
  @Override
  public void performUpdates( File currentJarFile, File newJarFile, long newVersion ) {
    
    PlatformFactory.getPlatform().performUpdates( currentJarFile, newJarFile, newVersion );
  }
  
  @Override
  public ILoginExceptionHandler getLoginExceptionHandler() {
    return new ILoginExceptionHandler() {
      
      @Override
      public void handle( LoginException exception ) {

        // Unlike the console version, the process keeps running: services are destroyed and the
        // view's user data is blanked.
        notifyMessage( Texts.loginError( String.valueOf( exception.getErrorCode() ) ), false, MSG_TYPE.WARN );
        
        StaticAudioBox.destroyApplication();
        TabbedApplication.blankDataUser();
        
        // The tooltip appears only when there is no shell or it is hidden, so a user without a
        // visible window still sees the error.
        if ( getShell() == null || !getShell().isVisible() ) {
          showToolTipNotification( Texts.tooltip_title_login_error, Texts.tooltip_description_login_error, true );
        }
        
      }
    };
  }
  
  @Override
  public IServiceExceptionHandler getServiceExceptionHandler() {
    return new IServiceExceptionHandler() {
      
      @Override
      public void handle( ServiceException exception ) {
        
        // Logs with the stack trace, shows a warning with the error code and files a report; the
        // application keeps running.
        log.error( "Connection error", exception );        
        notifyMessage( Texts.serviceError( String.valueOf( exception.getErrorCode() ) ), true, MSG_TYPE.WARN );
        
        StaticReport.report( exception, null );
        
      }
    };
  }
  
}
