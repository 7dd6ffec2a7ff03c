/*
 * A stand-in for the app builder's server, not the real one: every answer comes from the
 * data folder's files or from what clients sent. Run with:
 *   java stubs/server/AppsBuilderServer.java PORT DATA_DIR
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppsBuilderServer {
	private static final String JSON = "application/json; charset=utf-8";
	private static final String HTML = "text/html; charset=utf-8";
	private static final Pattern TITLE = Pattern.compile("\"title\"\\s*:\\s*\"([^\"]*)\"");

	public final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
	private final Map<String, String> profiles = new ConcurrentHashMap<>();
	private final AtomicInteger profileCount = new AtomicInteger();
	private final File data;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	private AppsBuilderServer(final int port, final File dataDir) throws IOException {
		data = dataDir;
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public static AppsBuilderServer start(final int port, final File dataDir) throws IOException {
		return new AppsBuilderServer(port, dataDir);
	}

	public static void main(final String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("AppsBuilderServer listening on port " + args[0] + ", data " + args[1]);
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	private void handle(final HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
			String hostHeader = ex.getRequestHeaders().getFirst("Host");
			String host = "http://" + (hostHeader != null ? hostHeader : "localhost:" + http.getAddress().getPort());
			String method = ex.getRequestMethod();
			Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (method.equals("GET") && path.startsWith("/files/")) {
				serveFile(ex, path.substring(7), host);
				return;
			}
			String[] p = path.substring(1).split("/", 3);
			String id = p.length > 2 ? p[2] : null;
			if (p.length < 2 || (id != null && !id.matches("\\d+"))) {
				send(ex, 404, HTML, "not found");
				return;
			}
			String app = id != null ? id : ex.getRequestHeaders().getFirst("X-App-Id");
			switch (method + " " + p[0] + "/" + p[1] + (id != null ? "/" : "")) {
				case "GET api/app/" -> {
					File f = file("apps/" + id + ".json");
					if (f.isFile()) {
						send(ex, 200, JSON, text(f, host));
					} else {
						send(ex, 404, HTML, "unknown app");
					}
				}
				case "POST api/user_apps" -> send(ex, 200, JSON, userApps(form, host));
				case "POST api/mailing_list" -> {
					record("mailing_list", form, app);
					send(ex, 200, HTML, "1");
				}
				case "GET api/promo/" -> {
					File f = file("promo/" + id + ".html");
					send(ex, 200, JSON, "{\"message\":\"" + escape(f.isFile() ? text(f, host) : "") + "\"}");
				}
				case "POST api/auth/" -> {
					String password = props(file("members/" + id + ".properties")).getProperty(String.valueOf(form.get("username")));
					String result = password != null && password.equals(form.get("password")) ? "1" : "0";
					form.put("result", result);
					record("login", form, app);
					send(ex, 200, HTML, result);
				}
				case "POST api/logout/" -> {
					record("logout", form, app);
					send(ex, 200, HTML, "1");
				}
				case "POST api/facebook/" -> {
					String token = form.get("token");
					if (token == null || token.isEmpty()) {
						send(ex, 400, HTML, "missing token");
						return;
					}
					String profile = profiles.computeIfAbsent(token, t -> "{\"id\":" + profileCount.incrementAndGet()
							+ ",\"token\":\"" + escape(t) + "\",\"app\":" + id + "}");
					record("facebook", form, app);
					send(ex, 200, JSON, "{\"user_profile\":" + profile + "}");
				}
				case "POST api/push/" -> {
					String registrationId = form.get("registrationid");
					record("push", form, app);
					send(ex, 200, HTML, registrationId != null && !registrationId.isEmpty() ? "1" : "0");
				}
				default -> send(ex, 404, HTML, "not found");
			}
		} catch (RuntimeException | IOException e) {
			send(ex, 500, HTML, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private String userApps(final Map<String, String> form, final String host) throws IOException {
		String username = String.valueOf(form.get("username"));
		String password = props(file("users.properties")).getProperty(username);
		String apps = props(file("users_apps.properties")).getProperty(username, "");
		if (password == null || !password.equals(form.get("password"))) {
			return "{\"error\":\"wrong username or password\"}";
		}
		List<String> items = new ArrayList<>();
		for (String appId : apps.split(",")) {
			if (!appId.isBlank()) {
				File f = file("apps/" + appId.trim() + ".json");
				Matcher m = TITLE.matcher(f.isFile() ? text(f, host) : "");
				items.add("{\"id\":" + appId.trim() + ",\"titolo\":\"" + escape(m.find() ? m.group(1) : "")
						+ "\",\"app_icon\":\"" + escape(host + "/files/icon.png") + "\"}");
			}
		}
		return "[" + String.join(",", items) + "]";
	}

	private void serveFile(final HttpExchange ex, final String name, final String host) throws IOException {
		File f = file("files/" + name);
		if (name.isEmpty() || name.contains("..") || !f.isFile()) {
			send(ex, 404, HTML, "not found");
		} else if (name.endsWith(".html") || name.endsWith(".css") || name.endsWith(".json")) {
			String type = name.endsWith(".html") ? HTML : name.endsWith(".css") ? "text/css; charset=utf-8" : JSON;
			send(ex, 200, type, text(f, host));
		} else {
			String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
					: name.endsWith(".3gp") ? "video/3gpp" : "application/octet-stream";
			send(ex, 200, type, Files.readAllBytes(f.toPath()));
		}
	}

	private void record(final String kind, final Map<String, String> form, final String app) {
		Map<String, String> entry = new LinkedHashMap<>(form);
		entry.put("app", app);
		received.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>())).add(entry);
	}

	private File file(final String relative) {
		return new File(data, relative);
	}

	private static String text(final File f, final String host) throws IOException {
		return Files.readString(f.toPath(), StandardCharsets.UTF_8).replace("{{server}}", host);
	}

	private static Properties props(final File f) throws IOException {
		Properties props = new Properties();
		if (f.isFile()) {
			try (Reader reader = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
				props.load(reader);
			}
		}
		return props;
	}

	private static Map<String, String> parseForm(final String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return form;
	}

	private static String escape(final String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"' -> sb.append("\\\"");
				case '\\' -> sb.append("\\\\");
				case '\n' -> sb.append("\\n");
				case '\r' -> sb.append("\\r");
				case '\t' -> sb.append("\\t");
				default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
		}
		return sb.toString();
	}

	private static void send(final HttpExchange ex, final int status, final String type, final String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(final HttpExchange ex, final int status, final String type, final byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}
}
