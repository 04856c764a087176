/*
 * Builds the pop-up menu opened from the tray icon and wires each entry to an action: the
 * platform's show, about and exit calls, an update check, and a verbose-logging toggle. The
 * constructor creates the items in display order with separators between them and attaches
 * listeners made by the public factory methods; show only makes the finished menu visible. The
 * logging entry is the one item with state: its label is set from the stored verbose-logger
 * property when the menu is built, and it flips together with that property each time the entry is
 * chosen.
 */
package fm.audiobox.menus;

import fm.audiobox.IAbxApplication;
import fm.audiobox.StaticAudioBox;
import fm.audiobox.i18n.Texts;
import fm.audiobox.platforms.PlatformFactory;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrayIconMenu {
    
    private static Logger log = LoggerFactory.getLogger( TrayIconMenu.class );

    private Menu menu;
    
    /**
     * Kept as a field, unlike the other items, because the toggle listener rewrites its label
     * after each click.
     */
    MenuItem loggerMenu;
    
    private TrayIconMenu( Shell shell ) {
        this.menu = new Menu( shell, SWT.POP_UP );

        MenuItem optionsMenu = new MenuItem( menu, SWT.PUSH );
        optionsMenu.setText( Texts.main_view_menu_label );
        optionsMenu.addListener( SWT.Selection, optionsListener() );

        new MenuItem( menu, SWT.SEPARATOR );
        
        MenuItem aboutMenu = new MenuItem( menu, SWT.PUSH );
        aboutMenu.setText( Texts.about_menu_label );
        aboutMenu.addListener( SWT.Selection, aboutListener() );


        new MenuItem( menu, SWT.SEPARATOR );
        
        MenuItem updatesMenu = new MenuItem( menu, SWT.PUSH );
        updatesMenu.setText( Texts.check_updates_menu_label );
        updatesMenu.addListener( SWT.Selection, updatesListener() );
        
        new MenuItem( menu, SWT.SEPARATOR );
        
        loggerMenu = new MenuItem( menu, SWT.PUSH );
        // The label names the action a click will take: when verbose logging is on, the entry
        // offers to disable it, and the reverse.
        boolean value = StaticAudioBox.getPropertyBool( "fm.audiobox.verbose-logger" );
        String txt = ( value ? Texts.disable_logger_menu_label : Texts.enable_logger_menu_label );
        loggerMenu.setText( txt  );
        loggerMenu.addListener( SWT.Selection, enableLoggerListener() );

        new MenuItem( menu, SWT.SEPARATOR );
        
        MenuItem exitMenu = new MenuItem( menu, SWT.PUSH );
        exitMenu.setText( Texts.close_menu_label );
        exitMenu.addListener( SWT.Selection, exitListener() );
        
        log.debug( "Tray menu configured");
    }
    
    /**
     * Only way to build the menu; each call creates a new pop-up menu on the given shell.
     */
    public static TrayIconMenu createMenu( Shell shell ) {
        return new TrayIconMenu( shell );
    }
    
    public void show() {
        menu.setVisible( true );
    }

    public Listener optionsListener() {
        return new Listener() {
            public void handleEvent(Event event) {
                PlatformFactory.getPlatform().show();
            }
        };
    }
    
    public Listener updatesListener() {
        return new Listener() {
            public void handleEvent(Event event) {
                IAbxApplication.checkForUpdates( true );
            }
        };
    }
    
    public Listener enableLoggerListener() {
        return new Listener() {
            public void handleEvent( Event event ) {
                // Reads the stored flag on each click instead of caching it, so the toggle follows
                // the property even if something else changed it. When the flag is on, the level
                // drops to error and the flag becomes false; when it is off, the level goes to
                // info and the flag becomes true. The label is flipped to match in both cases.
                boolean value = StaticAudioBox.getPropertyBool( "fm.audiobox.verbose-logger" );
                if ( value ) {
                    IAbxApplication.getApplication().setLogLevel( "error" );
                    StaticAudioBox.setProperty( "fm.audiobox.verbose-logger", String.valueOf( false ) );
                    loggerMenu.setText( Texts.enable_logger_menu_label );
                }
                else {
                    IAbxApplication.getApplication().setLogLevel( "info" );
                    StaticAudioBox.setProperty( "fm.audiobox.verbose-logger", String.valueOf( true ) );
                    loggerMenu.setText( Texts.disable_logger_menu_label );
                }
                // Saving comes after the level, property and label have changed; a failure is only
                // logged, so those changes stay in effect for this run although the settings file
                // was not written.
                try {
                    StaticAudioBox.saveSettings();
                } catch ( FileNotFoundException e ) {
                    log.error( "Cannot save settings file: " + e.getMessage() );
                } catch ( IOException e ) {
                    log.error( "Cannot save settings file: " + e.getMessage() );
                }
            }
        };
    }

    public Listener exitListener() {
        return new Listener() {
            public void handleEvent(Event event) {
                PlatformFactory.getPlatform().exit();
            }
        };
    }

    public Listener aboutListener() {
        return new Listener() {
            public void handleEvent(Event event) {
                PlatformFactory.getPlatform().about();
            }
        };
    }
}
