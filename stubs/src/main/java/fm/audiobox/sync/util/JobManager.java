/*
 * Stand-in for the cloud client library's job manager (not served by any registry): runs tasks on
 * a pool of n threads. Observers get START_LOADING when work starts, END_LOADING when the last
 * task ends and ERROR when a task fails. stop() cancels every task not finished and leaves the
 * manager ready for new ones.
 */
package fm.audiobox.sync.util;

import fm.audiobox.core.observables.Event;

import java.util.HashSet;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JobManager extends Observable {

	private final ExecutorService pool;
	private final Set<JobTask> pending = new HashSet<JobTask>();

	public JobManager(int threads) {
		pool = Executors.newFixedThreadPool(threads, runnable -> {
			Thread thread = new Thread(runnable, "job-manager");
			thread.setDaemon(true);
			return thread;
		});
	}

	public void execute(final JobTask task) {
		boolean first;
		synchronized (pending) {
			first = pending.isEmpty();
			pending.add(task);
		}
		if (first) fire(Event.States.START_LOADING);
		pool.execute(() -> {
			try {
				if (!task.isCancelled() && task.start())
					task.end(task.doTask());
			} catch (Throwable t) {
				fire(Event.States.ERROR);
			} finally {
				boolean last;
				synchronized (pending) {
					last = pending.remove(task) && pending.isEmpty();
				}
				if (last) fire(Event.States.END_LOADING);
			}
		});
	}

	public boolean isCompleted() {
		synchronized (pending) {
			return pending.isEmpty();
		}
	}

	public void stop() {
		synchronized (pending) {
			for (JobTask task : pending) task.stop();
		}
	}

	private synchronized void fire(Event.States state) {
		setChanged();
		notifyObservers(new Event(this, state));
	}
}
