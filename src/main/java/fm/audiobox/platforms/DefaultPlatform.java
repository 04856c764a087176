/*
 * Holds the platform behaviour the OS variants share: showing, hiding and exiting the window,
 * confirming a shell close, tray tooltips, replacing the jar on update, and the tray icon state.
 * Most methods that touch widgets first return if the display is disposed, then run their work on
 * the SWT UI thread with syncExec. numberServiceRunning and socket_state are shared by
 * notifySocketState, notifySyncing and notifyIdling. Each of those draws the tray image from both,
 * so a change to one keeps the other's part of the icon.
 */
package fm.audiobox.platforms;

import fm.audiobox.GUIApplication;
import fm.audiobox.IAbxApplication;
import fm.audiobox.StaticAudioBox;
import fm.audiobox.StaticReport;
import fm.audiobox.i18n.Texts;
import fm.audiobox.msg.ManagerMessage;
import fm.audiobox.services.IService;
import fm.audiobox.views.TabbedApplication;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.TrayItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultPlatform implements IPlatformUtils {

	private static final Logger log = LoggerFactory.getLogger(DefaultPlatform.class);
	protected ToolTip trayTip;
	/**
	 * Startup registration defaults to unsupported: setStartup, removeFromStartup and addToStartup
	 * all return false.
	 */
	public boolean setStartup(boolean value) {
		return false;
	}
	
	public boolean removeFromStartup() {
		return false;
	}
	
	public boolean addToStartup() {
		return false;
	}
	
	/**
	 * Updates are accepted without asking: the SWT.YES returned here is the answer a YES/NO dialog
	 * gives for yes.
	 */
	public int askForUpdates() {
		return SWT.YES;
	}
	
	public void shellActivated(ShellEvent event) {
		log.debug("Shell activated");
		
	}
	/**
	 * When logged in, closing asks first. Any answer but YES hides the window and sets doit to
	 * false, which cancels the close, so the application keeps running hidden. When not logged in,
	 * or on YES, the application closes.
	 */
	public void shellClosed(ShellEvent e) {
		if (StaticAudioBox.isLogged()) {
			int returnCode = IAbxApplication.getApplication().notifyQuestion(Texts.exit_question, SWT.ICON_QUESTION | SWT.YES| SWT.NO);
			if (returnCode != SWT.YES) {
				hide();
				e.doit = false;
				return;
			}
		}
		log.debug("Shell closed");
		IAbxApplication.getApplication().close();
	}
	
	public void shellDeactivated(ShellEvent event) {
		log.debug("Shell deactivated");
		
	}
	public void shellDeiconified(ShellEvent event) {
		log.debug("Shell deiconified");
		
	}
	public void shellIconified(ShellEvent e) {
		log.debug("Shell iconified");
	}
	
	/**
	 * Only after this call do the shell* callbacks in this class receive the shell's events.
	 */
	public void addListeners(Shell shell) {
		shell.addShellListener(this);
	}
	
	public int getShellStyle() {
		return SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.MIN;
	}
	
	public void createTrayTip(Shell shell, TrayItem tray) {
		// The passed shell is not used: the tooltip gets a new Shell of its own as parent and is
		// then attached to the tray item.
		trayTip = new ToolTip(new Shell(), SWT.BALLOON|SWT.ICON_INFORMATION);
		tray.setToolTip(trayTip);
	}
	public void showToolTipNotification(String title, final String message, boolean autohide) {
		// A null title falls back to the application name. title2 exists because the anonymous
		// Runnable can capture only final variables, and title is reassigned above.
		if (GUIApplication.getDisplay().isDisposed()) return;
		if (title == null) {
			title = "AudioBox.fm Desktop";
		}
		final String title2 = title;
		GUIApplication.getDisplay().syncExec(new Runnable() {
			
			public void run() {
				trayTip.setText(title2);
				trayTip.setMessage(message);
				trayTip.setAutoHide(true);
				trayTip.setVisible(true);
			}
		});
		
	}
		
	/**
	 * Installs an update by renaming the downloaded jar onto the running one. renameTo returns
	 * false instead of throwing, so on failure the user is shown an error and the downloads page,
	 * and a report is sent. On success the application restarts on the UI thread. newVersion is
	 * not read here.
	 */
	public void performUpdates(File currentJarFile, File newJarFile, long newVersion) {
		log.info("Performin update via standard way");
		currentJarFile.setWritable(true);
		boolean move = newJarFile.renameTo(currentJarFile);
		
		if (!move) {
			log.error("Cannot move the file :-/  updates went wrong");
			IAbxApplication.getApplication().notifyMessage(Texts.updates_error_cannot_move_file, true, IAbxApplication.MSG_TYPE.ERROR);
			IAbxApplication.getApplication().navigate("http://audiobox.fm/downloads");
			StaticReport.report("Cannot exec updates moving jar file", null);
		} else {
			log.info("everything went ok! Ask for restarting");
			if (GUIApplication.getDisplay().isDisposed()) return;
			GUIApplication.getDisplay().syncExec(new Runnable() {
				
				public void run() {
					IAbxApplication.getApplication().restart(true);
				}
			});
		}	
		
	}
		
	public void exit() {
		if (GUIApplication.getDisplay().isDisposed()) return;
		GUIApplication.getDisplay().syncExec(new Runnable() {
			
			public void run() {
				GUIApplication.getShell().close();
			}
		});
	}
	
	public void hide() {
		if (GUIApplication.getDisplay().isDisposed()) return;
		GUIApplication.getDisplay().syncExec(new Runnable() {
			
			public void run() {
				GUIApplication.getShell().setVisible(false);
			}
		});
	}
	
	public boolean about() {
		IAbxApplication.getApplication().navigate("http://audiobox.fm/");
		
		return true;
	}
	
	public void show() {
		show(null);
	}
	
	public void show(String message) {
		show(message, false, IAbxApplication.MSG_TYPE.WARN);
	}
	
	/**
	 * If the shell is already disposed, the application is started again instead of unhidden;
	 * either way the shell is then forced to the front. A non-null message goes to a modal box
	 * when messageBox is true, else to the tabbed view. show() passes null and show(String) passes
	 * false, so neither opens a box.
	 */
	public void show(final String message, final boolean messageBox, final IAbxApplication.MSG_TYPE msgtype) {
		if (GUIApplication.getDisplay().isDisposed()) return;

		GUIApplication.getDisplay().syncExec(new Runnable() {

			
			public void run() {
				if (GUIApplication.getShell().isDisposed()) {
					IAbxApplication.getApplication().start();
				} else {
					GUIApplication.getShell().setVisible(true);
					GUIApplication.getShell().setMinimized(false);
				}				
				GUIApplication.getShell().forceActive();
				GUIApplication.getShell().forceFocus();

				if (message != null) {
					if (messageBox) {
						ManagerMessage.viewMessage(message, msgtype);
					} else {
						TabbedApplication.showMessage(message);
					}
				}
			}
		});
	}
	
	
	
	/**
	 * Number of services now syncing: notifySyncing raises it, and notifyIdling lowers it and
	 * floors it at zero.
	 */
	protected int numberServiceRunning = 0;
	/**
	 * Last connection state given to notifySocketState; it is true until the first call.
	 */
	protected boolean socket_state = true;
	// tray image flags: connection state combined with syncing / idle state
	public void notifySocketState(boolean state) {
		// The state is stored before the disposed check, so later syncing and idle updates still
		// use it even when no redraw happens now.
		socket_state = state;

		if (GUIApplication.getDisplay().isDisposed()) return;
		GUIApplication.getDisplay().syncExec(new Runnable() {
			
			public void run() {
				// Example: connected with two services running gives 0x4000000 | 0x2000000;
				// disconnected and idle gives 0x8000000 | 0x1000000.
				if (numberServiceRunning > 0) {
					GUIApplication.setTrayImage((socket_state? 0x4000000 : 0x8000000) | 0x2000000);	
				} else {
					GUIApplication.setTrayImage((socket_state? 0x4000000 : 0x8000000) | 0x1000000);
				}
			}
		});
		
		
	}
	
	public void notifySyncing(final IService service) {
		if (service != null) {
			log.info("Service is running: " + service.getServiceName());
		}
		// The count goes up before the disposed check, so the matching notifyIdling still balances
		// it.
		numberServiceRunning++;
		if (GUIApplication.getDisplay().isDisposed()) return;
		GUIApplication.getDisplay().syncExec(new Runnable() {
			
			public void run() {
				GUIApplication.setTrayIconToolTipText(Texts.application_is_syncing);
				GUIApplication.setTrayImage((socket_state? 0x4000000 : 0x8000000) | 0x2000000);
				
			}
		});
	}
	
	public void notifyIdling(final IService service) {
		if (service != null) {
			log.info("Service is stopping: " + service.getServiceName());
		}
		numberServiceRunning--;
		// Extra idle calls could push the count below zero. It is reset to 0 so the next
		// notifySyncing starts from 1. The idle icon is set only once no service remains.
		if (numberServiceRunning <= 0) {
			numberServiceRunning = 0;
			if (GUIApplication.getDisplay().isDisposed()) return;
			GUIApplication.getDisplay().syncExec(new Runnable() {
				
				public void run() {
					GUIApplication.setTrayIconToolTipText(Texts.application_stopped_syncing);
					GUIApplication.setTrayImage((socket_state? 0x4000000 : 0x8000000) | 0x1000000);
				}
			});
		}
	}
}
