/*
 * Pops up the tray menu whenever the tray item reports a menu-detect event.
 */
package fm.audiobox.listeners;

import fm.audiobox.menus.TrayIconMenu;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;

public class TrayIconListener implements Listener {
    
    private TrayIconMenu menu;
    
    private TrayIconListener( TrayIconMenu menu ) {
        this.menu = menu;
    }
    
    /**
     * Only way to build the listener, since the constructor is private; each call registers a new
     * listener, so calling it twice for one item attaches two listeners that both call show.
     */
    public static void createSystemTrayIcon( Shell shell, TrayItem trayItem, TrayIconMenu menu ) {
        trayItem.addListener( SWT.MenuDetect, new TrayIconListener( menu ) );
    }
    
    public void handleEvent( Event event ) {
        menu.show();
    }
}
