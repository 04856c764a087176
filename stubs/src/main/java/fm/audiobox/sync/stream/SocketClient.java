/*
 * Stand-in for the cloud client library's daemon channel (not served by any registry): a long
 * HTTP request to the DAEMON connector whose answer is one JSON action per line. Observers get
 * CONNECTED, then ENTITY_REFRESHED with each Action, and ERROR (with an Error) when it fails or
 * drops.
 */
package fm.audiobox.sync.stream;

import fm.audiobox.AudioBox;
import fm.audiobox.core.Connector;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.Action;
import fm.audiobox.core.observables.Event;
import fm.audiobox.interfaces.IConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class SocketClient extends Observable {

	private final AudioBox audioBox;
	private final IConfiguration.Connectors connector;
	private final Map<String, String> headers = new HashMap<String, String>();
	private volatile HttpURLConnection connection;

	public SocketClient(AudioBox audioBox, IConfiguration.Connectors connector) {
		this.audioBox = audioBox;
		this.connector = connector;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void connect() throws ServiceException {
		final HttpURLConnection opened;
		final BufferedReader reader;
		try {
			opened = new Connector(audioBox.getConfiguration()).open("GET", connector, "");
			for (Map.Entry<String, String> header : headers.entrySet())
				opened.setRequestProperty(header.getKey(), header.getValue());
			if (opened.getResponseCode() != 200)
				throw new IOException("daemon answered " + opened.getResponseCode());
			reader = new BufferedReader(new InputStreamReader(opened.getInputStream(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			error(e.getMessage());
			throw new ServiceException(e.getMessage());
		}
		connection = opened;
		fire(new Event(this, Event.States.CONNECTED));
		Thread listener = new Thread("socket-client") {
			public void run() {
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.trim().isEmpty()) continue;
						Event event = new Event(Connector.GSON.fromJson(line, Action.class), Event.States.ENTITY_REFRESHED);
						fire(event);
					}
				} catch (IOException e) {
					// dropped: reported below unless disconnected on purpose
				}
				if (connection == opened) {
					connection = null;
					error("connection closed");
				}
			}
		};
		listener.setDaemon(true);
		listener.start();
	}

	public void disconnect() {
		HttpURLConnection opened = connection;
		connection = null;
		if (opened != null) opened.disconnect();
	}

	private void error(String message) {
		fm.audiobox.core.models.Error error = new fm.audiobox.core.models.Error();
		error.setMessage(message);
		fire(new Event(error, Event.States.ERROR));
	}

	private synchronized void fire(Event event) {
		setChanged();
		notifyObservers(event);
	}
}
