/*
 * Linux variant of the platform. A declined exit leaves the window open, hiding minimizes instead
 * of making the window invisible, and restart runs the AudioBoxDesktop launcher next to the start
 * source. The tray tooltip is pinned to the primary monitor's corner and pops up a network-problem
 * note whenever the socket drops.
 */
package fm.audiobox.platforms;

import fm.audiobox.GUIApplication;
import fm.audiobox.IAbxApplication;
import fm.audiobox.StaticAudioBox;
import fm.audiobox.i18n.Texts;
import fm.audiobox.instance.InstanceManager;
import fm.audiobox.msg.ManagerMessage;
import fm.audiobox.views.TabbedApplication;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.TrayItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxPlatform extends DefaultPlatform {
	private static final Logger log = LoggerFactory.getLogger(LinuxPlatform.class);
	
	/**
	 * Unlike the default, a declined exit only cancels the close and leaves the window visible.
	 */
	public void shellClosed(ShellEvent e) {
		if (StaticAudioBox.isLogged()) {
			int returnCode = IAbxApplication.getApplication().notifyQuestion(Texts.exit_question, SWT.ICON_QUESTION | SWT.YES| SWT.NO);
			if (returnCode != SWT.YES) {
				e.doit = false;
				return;
			}
		}
		log.debug("Shell closed");
		IAbxApplication.getApplication().close();
	}
	
	/**
	 * A two-argument overload that IPlatformUtils does not declare. It always unhides the shell
	 * and uses WARN for boxes, with no restart of a disposed shell.
	 */
	public void show(final String message, final boolean messageBox) {
		if (GUIApplication.getDisplay().isDisposed()) return;
		GUIApplication.getDisplay().syncExec(new Runnable() {
			
			public void run() {
				GUIApplication.getShell().setVisible(true);
				GUIApplication.getShell().setMinimized(false);
				GUIApplication.getShell().forceActive();
				GUIApplication.getShell().forceFocus();
				
				if (message != null) {
					if (messageBox) {
						ManagerMessage.viewMessage(message, IAbxApplication.MSG_TYPE.WARN);
					} else {
						TabbedApplication.showMessage(message);
					}
				}
			}
		});
	}
	
	public void hide() {
		if (GUIApplication.getDisplay().isDisposed()) return;
		// asyncExec queues the minimize and returns at once, where the default waits with
		// syncExec.
		GUIApplication.getDisplay().asyncExec(new Runnable() {
			
			public void run() {
				GUIApplication.getShell().setMinimized(true);
			}
		});
	}
	
	public void createTrayTip(Shell shell, TrayItem tray) {
		trayTip = new ToolTip(new Shell(), SWT.BALLOON|SWT.ICON_INFORMATION);
		
		Display display = shell.getDisplay();
		// place the tooltip at the top-right corner of the primary monitor
		Monitor primary = display.getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		// Only the width is used, so x is measured from 0: a 1920-wide primary monitor gives
		// (1920, 0).
		trayTip.setLocation(bounds.width, 0);
	}
	
	public void restart(String startSource) throws IOException {
		File appDir = new File(startSource);
		// The launcher is looked up next to startSource: /opt/abx/app.jar gives
		// /opt/abx/AudioBoxDesktop. The instance registration is dropped before the new process is
		// started.
		String app = appDir.getParentFile().getAbsolutePath() + "/AudioBoxDesktop";
		
		log.info("Restarting application via: " + app);
		InstanceManager.unregisterInstance();
		Runtime.getRuntime().exec(new String[] { app });
	}

	public void notifySocketState(boolean state) {
		// super stores socket_state and redraws the tray icon first; the tooltip then appears only
		// while the connection is down.
		super.notifySocketState(state);
		if (GUIApplication.getDisplay().isDisposed()) return;
		GUIApplication.getDisplay().syncExec(new Runnable() {
			
			public void run() {
				if (!socket_state) {
					showToolTipNotification(Texts.error_network_problem_title, Texts.error_socket_connection_not_established, false);
				}
			}
		});
	}
	
	public void showToolTipNotification(final String title, final String message, final boolean autohide) {
		GUIApplication.getDisplay().syncExec(new Runnable() {
			
			public void run() {
				// The title is prefixed with the application name, and autohide is passed through
				// as given.
				trayTip.setText("AudioBox.fm Desktop - " + title);
				trayTip.setMessage(message);
				trayTip.setAutoHide(autohide);
				trayTip.setVisible(true);
			}
		});
		
	}

}
