/*
 * Stand-in for the cloud client library's connector interface (the library is not served by any
 * registry): a request that runs when its response is asked for and can be aborted meanwhile.
 */
package fm.audiobox.interfaces;

import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;

public interface IConnector {

	public interface IConnectionMethod {
		public Object getResponse() throws ServiceException, LoginException;
		public void abort();
		public boolean isAborted();
	}
}
