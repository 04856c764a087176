/*
 * The cloud stand-in: a small HTTP server that plays the cloud service for the desktop app on
 * this machine (the real service cannot be had). Accounts come from its command line (a plain
 * sign-in stand-in); uploads are kept in a storage folder with their md5; local files are
 * registered; playlists, counts and hash lists come from what it holds. It keeps the daemon
 * channel open, relays browser streams of local files through the desktop (a "stream" action,
 * answered by a POST to /local/stream/<action id>), sends actions on request, serves the newest
 * desktop version for updates and records error notices.
 *
 *   java -cp audiobox.jar standin.CloudStandIn --port 8787 --storage DIR
 *        --account EMAIL:PASSWORD[:PERMISSIONS[:REAL NAME]] [--update VERSION:JAR]
 *
 * PERMISSIONS is "cloud,local" (the default), "cloud", "local" or "none".
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fm.audiobox.sync.task.MD5;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CloudStandIn {

	private static final String EXTENSIONS = "mp3,m4a,m4b,aac,ogg,oga,flac,wav,wma,aif,aiff";
	private static final Gson GSON = new Gson();

	static class Media {
		String token, hash, source;
		JsonObject meta;
		File file;
	}

	static class Account {
		String email, password, realName, token = UUID.randomUUID().toString().replace("-", "");
		boolean cloud, local;
		long plays;
		final Map<String, Media> media = new LinkedHashMap<String, Media>();
		final Map<String, List<String>> playlists = new LinkedHashMap<String, List<String>>();
		OutputStream daemon;
		CountDownLatch daemonClosed;
	}

	static class Relay {
		final HttpExchange browser;
		final CountDownLatch done = new CountDownLatch(1);
		Relay(HttpExchange browser) { this.browser = browser; }
	}

	private final HttpServer server;
	private final File storage;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Relay> relays = new ConcurrentHashMap<String, Relay>();
	private final List<String> notices = Collections.synchronizedList(new ArrayList<String>());
	private String updateVersion;
	private File updateJar;

	public CloudStandIn(int port, File storage) throws IOException {
		this.storage = storage;
		storage.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "stand-in");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", exchange -> {
			try {
				route(exchange);
			} catch (Exception e) {
				send(exchange, 500, e.toString());
			} finally {
				exchange.close();
			}
		});
	}

	public synchronized void addAccount(String email, String password, String realName, boolean cloud, boolean local) {
		Account account = new Account();
		account.email = email;
		account.password = password;
		account.realName = realName;
		account.cloud = cloud;
		account.local = local;
		accounts.put(email, account);
	}

	public void offerUpdate(String version, File jar) {
		updateVersion = version;
		updateJar = jar;
	}

	public int getPort() { return server.getAddress().getPort(); }

	public void start() { server.start(); }

	public void stop() {
		synchronized (this) {
			for (Account account : accounts.values())
				if (account.daemonClosed != null) account.daemonClosed.countDown();
		}
		server.stop(0);
	}

	private void route(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		String[] parts = path.substring(1).split("/");
		Map<String, String> query = query(exchange);

		if (path.equals("/api/login")) {
			JsonObject credentials = JsonParser.parseString(body(exchange)).getAsJsonObject();
			Account account;
			synchronized (this) { account = accounts.get(credentials.get("email").getAsString()); }
			if (account == null || !account.password.equals(credentials.get("password").getAsString())) {
				send(exchange, 401, "invalid credentials");
				return;
			}
			send(exchange, 200, user(account).toString());
		} else if (path.equals("/api/desktop/version")) {
			if (updateVersion == null) send(exchange, 404, "no version");
			else send(exchange, 200, "{\"version\":\"" + updateVersion + "\"}");
		} else if (path.equals("/api/desktop/download")) {
			if (updateJar == null) { send(exchange, 404, "no version"); return; }
			exchange.sendResponseHeaders(200, updateJar.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(updateJar.toPath(), out);
			}
		} else if (path.startsWith("/api/")) {
			Account account = authorized(exchange);
			if (account == null) send(exchange, 401, "invalid session");
			else synchronized (this) { api(exchange, method, parts, query, account); }
		} else if (path.equals("/daemon")) {
			Account account = authorized(exchange);
			if (account == null) send(exchange, 401, "invalid session");
			else daemon(exchange, account);
		} else if (parts.length == 3 && parts[0].equals("local") && parts[1].equals("stream")) {
			relay(exchange, parts[2]);
		} else if (parts.length == 2 && parts[0].equals("stream")) {
			stream(exchange, parts[1]);
		} else if (path.equals("/notices")) {
			if (method.equals("POST")) {
				notices.add(body(exchange));
				send(exchange, 200, "");
			} else {
				String list;
				synchronized (notices) { list = GSON.toJson(notices); }
				send(exchange, 200, list);
			}
		} else if (parts.length == 2 && parts[0].equals("admin")) {
			admin(exchange, parts[1], query);
		} else send(exchange, 404, "not found");
	}

	private void api(HttpExchange exchange, String method, String[] parts, Map<String, String> query, Account account) throws Exception {
		String resource = parts[1];
		if (resource.equals("playlists") && parts.length == 4 && parts[3].equals("hashes")) {
			String name = decode(parts[2]);
			JsonArray list = new JsonArray();
			for (Media media : account.media.values()) {
				boolean member = name.equals("cloud") || name.equals("local") ? media.source.equals(name)
						: account.playlists.getOrDefault(name, Collections.<String>emptyList()).contains(media.token);
				if (!member) continue;
				JsonObject item = new JsonObject();
				item.addProperty("token", media.token);
				item.addProperty("hash", media.hash);
				list.add(item);
			}
			send(exchange, 200, list.toString());
		} else if (resource.equals("playlists") && parts.length == 3 && method.equals("PUT")) {
			String name = decode(parts[2]);
			List<String> tokens = new ArrayList<String>();
			for (JsonElement token : JsonParser.parseString(body(exchange)).getAsJsonArray())
				if (account.media.containsKey(token.getAsString())) tokens.add(token.getAsString());
			account.playlists.put(name, tokens);
			send(exchange, 200, GSON.toJson(tokens));
		} else if (resource.equals("media_files") && parts.length == 3 && parts[2].equals("upload")) {
			if (!account.cloud) { send(exchange, 403, "cloud not enabled"); return; }
			File stored = new File(storage, UUID.randomUUID().toString());
			try (InputStream in = exchange.getRequestBody()) {
				Files.copy(in, stored.toPath());
			}
			String hash = new MD5("upload", stored).digest();
			if (find(account, "cloud", hash) != null) {
				stored.delete();
				send(exchange, 409, "already uploaded");
				return;
			}
			Media media = add(account, JsonParser.parseString(query.get("meta")).getAsJsonObject(), "cloud", hash);
			media.file = stored;
			send(exchange, 200, describe(media).toString());
		} else if (resource.equals("media_files") && parts.length == 3 && parts[2].equals("local")) {
			if (!account.local) { send(exchange, 403, "local not enabled"); return; }
			JsonObject meta = JsonParser.parseString(body(exchange)).getAsJsonObject();
			String hash = meta.has("hash") ? meta.get("hash").getAsString() : "";
			if (find(account, "local", hash) != null) {
				send(exchange, 409, "already registered");
				return;
			}
			send(exchange, 200, describe(add(account, meta, "local", hash)).toString());
		} else if (resource.equals("media_files") && parts.length == 3 && parts[2].equals("destroy")) {
			for (JsonElement token : JsonParser.parseString(body(exchange)).getAsJsonArray()) {
				Media media = account.media.remove(token.getAsString());
				if (media != null && media.file != null) media.file.delete();
				for (List<String> tokens : account.playlists.values()) tokens.remove(token.getAsString());
			}
			send(exchange, 200, "");
		} else if (resource.equals("media_files") && parts.length == 3 && method.equals("PUT")) {
			Media media = account.media.get(parts[2]);
			if (media == null) { send(exchange, 404, "no such media file"); return; }
			media.meta = JsonParser.parseString(body(exchange)).getAsJsonObject();
			if (media.meta.has("hash")) media.hash = media.meta.get("hash").getAsString();
			send(exchange, 200, describe(media).toString());
		} else send(exchange, 404, "not found");
	}

	private Media add(Account account, JsonObject meta, String source, String hash) {
		Media media = new Media();
		media.token = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		media.meta = meta;
		media.source = source;
		media.hash = hash;
		account.media.put(media.token, media);
		return media;
	}

	private static Media find(Account account, String source, String hash) {
		for (Media media : account.media.values())
			if (media.source.equals(source) && media.hash.equals(hash)) return media;
		return null;
	}

	private static JsonObject describe(Media media) {
		JsonObject json = media.meta.deepCopy();
		json.addProperty("token", media.token);
		json.addProperty("hash", media.hash);
		json.addProperty("source", media.source);
		return json;
	}

	private JsonObject user(Account account) {
		JsonObject user = new JsonObject();
		user.addProperty("username", account.email.replaceAll("@.*", ""));
		user.addProperty("real_name", account.realName);
		user.addProperty("email", account.email);
		user.addProperty("auth_token", account.token);
		user.addProperty("accepted_extensions", EXTENSIONS);
		synchronized (this) {
			user.addProperty("media_files_count", account.media.size());
			user.addProperty("playlists_count", 2 + account.playlists.size());
			user.addProperty("total_play_count", account.plays);
		}
		JsonObject permissions = new JsonObject();
		permissions.addProperty("cloud", account.cloud);
		permissions.addProperty("local", account.local);
		user.add("permissions", permissions);
		return user;
	}

	/** keeps the channel open: one JSON action per line, an empty line now and then to notice a drop */
	private void daemon(HttpExchange exchange, Account account) throws Exception {
		CountDownLatch closed = new CountDownLatch(1);
		exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson");
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		out.write('\n');
		out.flush();
		synchronized (this) {
			if (account.daemonClosed != null) account.daemonClosed.countDown();
			account.daemon = out;
			account.daemonClosed = closed;
		}
		while (!closed.await(5, TimeUnit.SECONDS))
			if (!push(account, null)) break;
		synchronized (this) {
			if (account.daemon == out) account.daemon = null;
		}
	}

	/** writes an action (or, for null, an empty line) to the account's channel */
	private synchronized boolean push(Account account, JsonObject action) {
		if (account.daemon == null) return false;
		try {
			account.daemon.write(((action == null ? "" : action.toString()) + "\n").getBytes(StandardCharsets.UTF_8));
			account.daemon.flush();
			return true;
		} catch (IOException e) {
			account.daemon = null;
			account.daemonClosed.countDown();
			return false;
		}
	}

	private static JsonObject action(String name, JsonObject args) {
		JsonObject action = new JsonObject();
		action.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
		action.addProperty("name", name);
		action.add("args", args);
		return action;
	}

	/** a browser's request for a local media file, relayed through the desktop */
	private void stream(HttpExchange exchange, String token) throws Exception {
		Account owner = null;
		Media media = null;
		synchronized (this) {
			for (Account account : accounts.values())
				if (account.media.containsKey(token)) {
					owner = account;
					media = account.media.get(token);
				}
		}
		if (media == null) { send(exchange, 404, "no such media file"); return; }
		String range = exchange.getRequestHeaders().getFirst("Range");
		long min = -1, max = -1;
		if (range != null && range.startsWith("bytes=")) {
			String[] ends = range.substring(6).split("-", 2);
			min = Long.parseLong(ends[0].trim());
			max = ends.length > 1 && !ends[1].trim().isEmpty() ? Long.parseLong(ends[1].trim()) : -1;
		}
		String etag = exchange.getRequestHeaders().getFirst("If-None-Match");
		synchronized (this) { owner.plays++; }

		JsonObject args = new JsonObject();
		args.addProperty("file_name", token);
		args.addProperty("range_min", min);
		args.addProperty("range_max", max);
		args.addProperty("etag", etag);
		args.addProperty("server_ip", "127.0.0.1");
		args.addProperty("server_port", String.valueOf(getPort()));
		args.addProperty("destination_hash", "standin");
		JsonObject action = action("stream", args);
		Relay relay = new Relay(exchange);
		relays.put(action.get("id").getAsString(), relay);
		if (!push(owner, action)) {
			relays.remove(action.get("id").getAsString());
			send(exchange, 503, "desktop not connected");
		} else if (!relay.done.await(60, TimeUnit.SECONDS)) {
			relays.remove(action.get("id").getAsString());
			send(exchange, 504, "desktop did not answer");
		}
	}

	/** the desktop's answer to a stream action, passed on to the waiting browser */
	private void relay(HttpExchange exchange, String id) throws Exception {
		Relay relay = relays.remove(id);
		if (relay == null) { send(exchange, 404, "no such stream"); return; }
		try {
			com.sun.net.httpserver.Headers in = exchange.getRequestHeaders();
			HttpExchange browser = relay.browser;
			int status = Integer.parseInt(in.getFirst("response-status"));
			if (in.getFirst("content-type") != null) browser.getResponseHeaders().set("Content-Type", in.getFirst("content-type"));
			if (in.getFirst("response-etag") != null) browser.getResponseHeaders().set("ETag", in.getFirst("response-etag"));
			if (in.getFirst("response-content-range") != null) browser.getResponseHeaders().set("Content-Range", in.getFirst("response-content-range"));
			if (status == 200 || status == 206) {
				browser.sendResponseHeaders(status, Long.parseLong(in.getFirst("response-content-length")));
				try (InputStream body = exchange.getRequestBody(); OutputStream out = browser.getResponseBody()) {
					body.transferTo(out);
				}
			} else browser.sendResponseHeaders(status, -1);
			send(exchange, 200, "relayed");
		} finally {
			relay.done.countDown();
		}
	}

	private void admin(HttpExchange exchange, String what, Map<String, String> query) throws Exception {
		Account account;
		synchronized (this) { account = accounts.get(query.get("email")); }
		if (account == null) { send(exchange, 404, "no such account"); return; }
		if (what.equals("action")) {
			JsonObject args = new JsonObject();
			if (query.containsKey("message")) args.addProperty("message", query.get("message"));
			if (query.containsKey("file_name")) args.addProperty("file_name", query.get("file_name"));
			if (push(account, action(query.get("name"), args))) send(exchange, 200, "sent");
			else send(exchange, 503, "desktop not connected");
		} else if (what.equals("media")) {
			JsonArray list = new JsonArray();
			synchronized (this) {
				for (Media media : account.media.values()) list.add(describe(media));
			}
			send(exchange, 200, list.toString());
		} else if (what.equals("playlists")) {
			synchronized (this) { send(exchange, 200, GSON.toJson(account.playlists)); }
		} else send(exchange, 404, "not found");
	}

	private Account authorized(HttpExchange exchange) {
		String token = exchange.getRequestHeaders().getFirst("X-AUTH-TOKEN");
		synchronized (this) {
			for (Account account : accounts.values())
				if (account.token.equals(token)) return account;
		}
		return null;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
			}
		return query;
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private static String body(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", text.startsWith("{") || text.startsWith("[") ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
	}

	public static void main(String[] args) throws Exception {
		int port = 8787;
		File storage = new File("standin-storage");
		List<String[]> accounts = new ArrayList<String[]>();
		String update = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--storage")) storage = new File(args[i + 1]);
			else if (args[i].equals("--account")) accounts.add(args[i + 1].split(":", 4));
			else if (args[i].equals("--update")) update = args[i + 1];
		}
		CloudStandIn standIn = new CloudStandIn(port, storage);
		for (String[] account : accounts) {
			String permissions = account.length > 2 ? account[2] : "cloud,local";
			standIn.addAccount(account[0], account[1], account.length > 3 ? account[3] : "",
					permissions.contains("cloud"), permissions.contains("local"));
		}
		if (update != null) {
			String[] versionAndJar = update.split(":", 2);
			standIn.offerUpdate(versionAndJar[0], new File(versionAndJar[1]));
		}
		standIn.start();
		System.out.println("Cloud stand-in listening on http://localhost:" + standIn.getPort() + " (storage " + storage.getAbsolutePath() + ")");
	}
}
