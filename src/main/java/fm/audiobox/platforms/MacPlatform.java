/*
 * Mac variant that, when constructed, wires the application menu's Quit, About and Preferences
 * items to exit, about and show. Each item is found by its SWT ID in the display's system menu and
 * skipped if absent. Restart is not performed: the user is told to restart the application by
 * hand.
 */
package fm.audiobox.platforms;

import fm.audiobox.GUIApplication;
import fm.audiobox.IAbxApplication;
import fm.audiobox.i18n.Texts;
import fm.audiobox.msg.ManagerMessage;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacPlatform extends DefaultPlatform {
	
	 private static Logger logger = LoggerFactory.getLogger(MacPlatform.class);

	/**
	 * Reads the system menu, so the display must already exist; PlatformFactory builds this object
	 * in its static initializer.
	 */
	public MacPlatform() {
		logger.info("Platform detected: Mac");
		Menu sysMenu = GUIApplication.getDisplay().getSystemMenu();
		
		MenuItem quitMenu = getQuitMenuItem(sysMenu);
		if (quitMenu != null) {
			quitMenu.setEnabled(true);
			quitMenu.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					MacPlatform.this.exit();
					// doit set to false stops the system's own quit. exit() closes the shell
					// instead, which runs shellClosed and its confirmation.
					e.doit = false;	
				}
			});
		}
		
		MenuItem aboutMenu = getAboutMenuItem(sysMenu);
		if (aboutMenu != null) {
			aboutMenu.setEnabled(true);
			aboutMenu.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					MacPlatform.this.about();
				}
			});
		}
		
		MenuItem prefMenu = getPreferencesMenuItem(sysMenu);
		if (prefMenu != null) {
			prefMenu.setEnabled(true);
			prefMenu.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Preferences only brings the main window forward, with no message.
					MacPlatform.this.show();	
				}
			});
		}
	}
	
	public boolean about() {
		return super.about();
	}
	
	/**
	 * Returns the first item whose ID matches, or null when the menu has none; the two lookups
	 * below work the same way.
	 */
	private static MenuItem getQuitMenuItem(Menu systemMenu) {
		for (MenuItem menuItem:systemMenu.getItems()) {
			if (menuItem.getID() == SWT.ID_QUIT) {
				return menuItem;
			}
		}
		return null;
	}
	
	private static MenuItem getAboutMenuItem(Menu systemMenu) {
		for (MenuItem menuItem:systemMenu.getItems()) {
			if (menuItem.getID() == SWT.ID_ABOUT) {
				return menuItem;
			}
		}
		return null;
	}
	
	private static MenuItem getPreferencesMenuItem(Menu systemMenu) {
		for (MenuItem menuItem:systemMenu.getItems()) {
			if (menuItem.getID() == SWT.ID_PREFERENCES) {
				return menuItem;
			}
		}
		return null;
	}
	
	public void restart(String startSource) throws IOException {
		ManagerMessage.viewMessage(Texts.error_restart_manually_application, IAbxApplication.MSG_TYPE.WARN);
	}
}
