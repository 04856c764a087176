/*
 * Stand-in for the cloud client library's HTTP connector (the library is not served by any
 * registry): JSON calls to the cloud's API with the session token, and streamed uploads.
 */
package fm.audiobox.core;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import fm.audiobox.configurations.Response;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.parsers.UploadHandler;
import fm.audiobox.interfaces.IConfiguration;
import fm.audiobox.interfaces.IConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Connector implements IConnector {

	public static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

	private final IConfiguration configuration;

	public Connector(IConfiguration configuration) {
		this.configuration = configuration;
	}

	public HttpURLConnection open(String method, IConfiguration.Connectors connector, String path) throws IOException {
		URL url = new URL(configuration.getProtocol(connector) + "://" + configuration.getHost(connector) + ":"
				+ configuration.getPort(connector) + configuration.getPath(connector) + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("User-Agent", configuration.getUserAgent());
		if (configuration.getAuthToken() != null)
			connection.setRequestProperty("X-AUTH-TOKEN", configuration.getAuthToken());
		return connection;
	}

	/** Sends body (if any) as JSON to the API and returns the parsed answer, null when empty. */
	public JsonElement json(String method, String path, Object body) throws ServiceException, LoginException {
		try {
			HttpURLConnection connection = open(method, IConfiguration.Connectors.API, path);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
				}
			}
			return answer(connection);
		} catch (IOException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	static JsonElement answer(HttpURLConnection connection) throws IOException, ServiceException, LoginException {
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String text = in == null ? "" : new String(Response.streamToString(in).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		if (status == 401 || status == 403)
			throw new LoginException(status, text);
		if (status >= 300)
			throw new ServiceException(status, text);
		return text.isEmpty() ? null : JsonParser.parseString(text);
	}

	/** A streamed upload of file: each buffer goes through handler.write, which may stop it. */
	public IConnectionMethod upload(final String path, final File file, final UploadHandler handler) {
		return new IConnectionMethod() {
			private volatile boolean aborted = false;
			private volatile HttpURLConnection connection;

			public Object getResponse() throws ServiceException, LoginException {
				try (InputStream in = new FileInputStream(file)) {
					connection = open("POST", IConfiguration.Connectors.API, path);
					connection.setDoOutput(true);
					connection.setChunkedStreamingMode(64 * 1024);
					connection.setRequestProperty("Content-Type", "application/octet-stream");
					OutputStream out = connection.getOutputStream();
					byte[] buffer = new byte[64 * 1024];
					int read;
					while ((read = in.read(buffer)) != -1)
						if (!handler.write(out, buffer, read)) break;
					if (aborted) return null;
					out.close();
					return answer(connection);
				} catch (IOException e) {
					if (aborted) return null;
					throw new ServiceException(e.getMessage());
				}
			}

			public void abort() {
				aborted = true;
				if (connection != null) connection.disconnect();
			}

			public boolean isAborted() { return aborted; }
		};
	}
}
