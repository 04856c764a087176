/*
 * Stand-in for the cloud client library's entry point (the library is not served by any
 * registry): the configuration and the signed-in user.
 */
package fm.audiobox;

import com.google.gson.JsonObject;

import fm.audiobox.core.Connector;
import fm.audiobox.core.exceptions.LoginException;
import fm.audiobox.core.exceptions.ServiceException;
import fm.audiobox.core.models.User;
import fm.audiobox.interfaces.IConfiguration;

public class AudioBox {

	private final IConfiguration configuration;
	private User user;

	public AudioBox(IConfiguration configuration) {
		this.configuration = configuration;
	}

	public IConfiguration getConfiguration() { return configuration; }

	public void setEnvironment(IConfiguration.Environments environment) {
		configuration.setEnvironment(environment);
	}

	public User getUser() { return user; }

	public User login(String email, String password) throws LoginException, ServiceException {
		logout();
		JsonObject credentials = new JsonObject();
		credentials.addProperty("email", email);
		credentials.addProperty("password", password);
		User logged = Connector.GSON.fromJson(new Connector(configuration).json("POST", "/login", credentials), User.class);
		configuration.setAuthToken(logged.getAuthToken());
		user = logged;
		return user;
	}

	public void logout() {
		user = null;
		configuration.setAuthToken(null);
	}
}
