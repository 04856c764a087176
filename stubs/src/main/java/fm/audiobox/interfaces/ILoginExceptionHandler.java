/* Stand-in for the cloud client library's login error handler interface (not served by any registry). */
package fm.audiobox.interfaces;

import fm.audiobox.core.exceptions.LoginException;

public interface ILoginExceptionHandler {
	public void handle(LoginException exception);
}
