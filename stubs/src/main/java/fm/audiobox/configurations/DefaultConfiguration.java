/*
 * Stand-in for the cloud client library's default configuration (the library is not served by any
 * registry). Every connector points at the address of the setting "abx.cloud" (system property),
 * by default this machine.
 */
package fm.audiobox.configurations;

import fm.audiobox.interfaces.IConfiguration;

import java.net.URI;

public class DefaultConfiguration implements IConfiguration {

	public static final String CLOUD_SETTING = "abx.cloud";

	private final String version;
	private final URI cloud = URI.create(System.getProperty(CLOUD_SETTING, "http://localhost:8787"));
	private Environments environment = Environments.live;
	private String authToken;

	public DefaultConfiguration(String version) {
		this.version = version;
	}

	public String getVersion() { return version; }

	public String getUserAgent() {
		return "AudioBox.fm Desktop/" + version + " (" + System.getProperty("os.name") + "; Java " + System.getProperty("java.version") + ")";
	}

	public Environments getEnvironment() { return environment; }

	public void setEnvironment(Environments environment) { this.environment = environment; }

	public String getProtocol(Connectors connector) { return cloud.getScheme(); }

	public String getHost(Connectors connector) { return cloud.getHost(); }

	public int getPort(Connectors connector) {
		return cloud.getPort() != -1 ? cloud.getPort() : ("https".equals(cloud.getScheme()) ? 443 : 80);
	}

	public String getPath(Connectors connector) {
		switch (connector) {
			case API: return "/api";
			case DAEMON: return "/daemon";
			default: return "";
		}
	}

	public String getAuthToken() { return authToken; }

	public void setAuthToken(String authToken) { this.authToken = authToken; }

	public String getReportUrl() {
		return getProtocol(Connectors.API) + "://" + getHost(Connectors.API) + ":" + getPort(Connectors.API) + "/notices";
	}

	public String getReportKey() { return "audiobox-desktop"; }
}
