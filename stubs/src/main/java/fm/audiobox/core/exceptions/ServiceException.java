/*
 * Stand-in for the cloud client library's service error (not served by any registry): the cloud
 * answered with an error status, or could not be reached (code -1).
 */
package fm.audiobox.core.exceptions;

import fm.audiobox.interfaces.IServiceExceptionHandler;

public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;
	private static IServiceExceptionHandler globalHandler;
	private final int errorCode;

	public ServiceException(String message) {
		this(-1, message);
	}

	public ServiceException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() { return errorCode; }

	public static void setGlobalHandler(IServiceExceptionHandler handler) { globalHandler = handler; }

	/** hands this error to the handler the application registered */
	public void fireGlobally() {
		if (globalHandler != null) globalHandler.handle(this);
	}
}
