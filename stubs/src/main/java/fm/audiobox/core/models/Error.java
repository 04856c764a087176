/* Stand-in for the cloud client library's error model (not served by any registry): a message. */
package fm.audiobox.core.models;

public class Error {

	private String message;

	public String getMessage() { return message; }

	public void setMessage(String message) { this.message = message; }
}
