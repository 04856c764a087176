/* Stand-in for the cloud client library's action arguments (not served by any registry). */
package fm.audiobox.core.models;

public class Args {

	private String fileName;
	private long rangeMin = -1;
	private long rangeMax = -1;
	private String etag;
	private String serverIp;
	private String serverPort;
	private String destinationHash;
	private String message;

	public String getFileName() { return fileName; }
	public long getRangeMin() { return rangeMin; }
	public long getRangeMax() { return rangeMax; }
	public String getEtag() { return etag; }
	public String getServerIp() { return serverIp; }
	public String getServerPort() { return serverPort; }
	public String getDestinationHash() { return destinationHash; }
	public String getMessage() { return message; }
}
