/*
 * Stand-in for the cloud client library's login error (not served by any registry): the cloud
 * refused the credentials or the session (HTTP 401 or 403).
 */
package fm.audiobox.core.exceptions;

import fm.audiobox.interfaces.ILoginExceptionHandler;

public class LoginException extends Exception {

	private static final long serialVersionUID = 1L;
	private static ILoginExceptionHandler globalHandler;
	private final int errorCode;

	public LoginException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() { return errorCode; }

	public static void setGlobalHandler(ILoginExceptionHandler handler) { globalHandler = handler; }

	/** hands this error to the handler the application registered */
	public void fireGlobally() {
		if (globalHandler != null) globalHandler.handle(this);
	}
}
