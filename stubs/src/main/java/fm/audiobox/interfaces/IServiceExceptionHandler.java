/* Stand-in for the cloud client library's service error handler interface (not served by any registry). */
package fm.audiobox.interfaces;

import fm.audiobox.core.exceptions.ServiceException;

public interface IServiceExceptionHandler {
	public void handle(ServiceException exception);
}
