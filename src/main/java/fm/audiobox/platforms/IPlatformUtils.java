/*
 * Declares the OS-specific behaviour: showing, hiding and exiting the window, registering at
 * login, tray tooltips and tray state, restart, and installing updates. It extends SWT's
 * ShellListener, so addListeners can register an implementation on the shell to receive its close
 * and activation events.
 */
package fm.audiobox.platforms;

import fm.audiobox.IAbxApplication;
import fm.audiobox.services.IService;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;

public interface IPlatformUtils extends ShellListener {
	public void addListeners(Shell shell);
	public boolean setStartup(boolean value);
	public boolean removeFromStartup();
	public boolean addToStartup();
	public int getShellStyle();
	public void createTrayTip(Shell shell, TrayItem tray);
	public void showToolTipNotification(String title, String message, boolean autohide);
	/**
	 * This is the only method DefaultPlatform leaves to its subclasses.
	 */
	public void restart(String startSource) throws IOException;
	public int askForUpdates();
	public void show();
	public void show(String message);
	public void show(String message, boolean messageBox, IAbxApplication.MSG_TYPE msgtype);
	public void exit();
	public void hide();
	public boolean about();
	public void notifySocketState(boolean state);
	public void notifySyncing(IService service);
	public void notifyIdling(IService service);
	public void performUpdates(File currentJarFile, File newJarFile, long newVersion);
}
