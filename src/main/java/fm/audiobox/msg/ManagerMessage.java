/*
 * Shows a modal alert over the application's main shell, with an icon and buttons picked from the
 * message type, and returns the button the user pressed. The window is brought forward for the
 * alert and hidden again afterwards if it was hidden before.
 */
package fm.audiobox.msg;

import fm.audiobox.GUIApplication;
import fm.audiobox.IAbxApplication;
import fm.audiobox.platforms.PlatformFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ManagerMessage {
	
	private ManagerMessage(){}
	
	/**
	 * Show an alert message to the user
	 * @param msg
	 * @param type
	 * @return
	 */
	public static int viewMessage(String msg, IAbxApplication.MSG_TYPE type) {
		// The visibility is read before show() changes it, so a window that was hidden when the
		// alert came up is hidden again once the box closes.
		boolean shouldClosed = !GUIApplication.getShell().isVisible();
		
		PlatformFactory.getPlatform().show();
		
		Shell shell = GUIApplication.getShell();
		MessageBox msgBox = null;
		switch(type) {
			case ERROR:msgBox = errorMSG(shell);break;
			case WARN: msgBox = warnMSG(shell); break;
			case INFO: msgBox = infoMSG(shell); break;
			case QUESTION: msgBox = questionMSG(shell); break;
		}
		msgBox.setMessage(msg);
		msgBox.setText("AudioBox.fm Desktop");
		
		// open() blocks until the user dismisses the box, then returns the SWT constant of the
		// pressed button: SWT.YES or SWT.NO for QUESTION, SWT.OK for the other types.
		int res = msgBox.open();
		
		if (shouldClosed) {
			PlatformFactory.getPlatform().hide();
		}
		
		return res;
	}
	
	private static MessageBox errorMSG(Shell shell) {
		return new MessageBox(shell, SWT.SHEET | SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
	}
	
	private static MessageBox infoMSG(Shell shell) {
		return new MessageBox(shell, SWT.SHEET | SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
	}
	
	private static MessageBox questionMSG(Shell shell) {
		// Only the question box offers two buttons, so only QUESTION callers need to tell answers
		// apart.
		return new MessageBox(shell, SWT.SHEET | SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.YES | SWT.NO);
	}
	
	private static MessageBox warnMSG(Shell shell) {
		return new MessageBox(shell, SWT.SHEET | SWT.APPLICATION_MODAL | SWT.ICON_WARNING | SWT.OK);
	}

}
