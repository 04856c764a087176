/* Stand-in for the cloud client library's action model (not served by any registry): one message of the daemon channel. */
package fm.audiobox.core.models;

public class Action {

	public enum Actions { check, stream, disconnect, message, uploadToCloud }

	private String id;
	private String name;
	private Args args = new Args();

	public String getId() { return id; }

	public String getName() { return name; }

	public Args getArgs() { return args; }

	public boolean is(Actions action) {
		return action.toString().equals(name);
	}
}
