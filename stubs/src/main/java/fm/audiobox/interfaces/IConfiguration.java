/*
 * Stand-in for the cloud client library's configuration interface (the library is not served by
 * any registry). The cloud's address is the setting "abx.cloud" (a system property), by default
 * this machine: http://localhost:8787.
 */
package fm.audiobox.interfaces;

public interface IConfiguration {

	public enum Environments { live, test, development }

	/** API: the REST calls; NODE: where local files are streamed to; DAEMON: the action channel */
	public enum Connectors { API, NODE, DAEMON }

	public String getVersion();
	public String getUserAgent();
	public Environments getEnvironment();
	public void setEnvironment(Environments environment);

	public String getProtocol(Connectors connector);
	public String getHost(Connectors connector);
	public int getPort(Connectors connector);
	public String getPath(Connectors connector);

	/** the session's token, sent with every call once logged in */
	public String getAuthToken();
	public void setAuthToken(String authToken);

	/** where error notices go, and the key they carry */
	public String getReportUrl();
	public String getReportKey();
}
