/* Stand-in for the cloud client library's observable event (not served by any registry). */
package fm.audiobox.core.observables;

import java.util.EventObject;

public class Event extends EventObject {

	private static final long serialVersionUID = 1L;

	public enum States { START_LOADING, END_LOADING, ENTITY_REFRESHED, CONNECTED, ERROR }

	public States state;

	public Event(Object source, States state) {
		super(source);
		this.state = state;
	}
}
