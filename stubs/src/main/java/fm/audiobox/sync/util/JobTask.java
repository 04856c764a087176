/*
 * Stand-in for the cloud client library's job task (not served by any registry): start() decides
 * whether it runs, doTask() works, end() gets the result; stop() cancels it.
 */
package fm.audiobox.sync.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JobTask {

	protected Logger log;
	private volatile boolean cancelled = false;

	public JobTask(String name) {
		this.log = LoggerFactory.getLogger(getClass().getName() + " (" + name + ")");
	}

	public boolean start() { return true; }

	public abstract Object doTask();

	public void end(Object result) {}

	public void stop() { cancelled = true; }

	public boolean isCancelled() { return cancelled; }
}
