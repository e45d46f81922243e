package com.aldevex.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's back ends, on localhost (JDK com.sun.net.httpserver; used by the tests
 * and the start command only, never shipped). It replaces the listing/search API under
 * base_mra_url and the brand's URLs (search-context XML, MLS info, listing search, local listing
 * database stream and details, search suggestions, boundaries, photos, server messages, mortgage
 * rate, ask-for-review), the branded-agent check, the account calls (login, registration,
 * favourites, hidden listings, saved searches) and the web pages the brand links to.
 * /work/tools/server-urls.txt maps each string resource and brand.xml key to its URL here.
 *
 * It works on the data files in stubs/server/data (a market of listings with coordinates,
 * prices, beds, baths, square feet, status, photos and open houses; agents, offices, two MLSs,
 * users with passwords): it filters, sorts and pages listings by the criteria sent, keeps what is
 * posted in memory and answers from it. Licence, trial and subscription calls always refuse.
 *
 * Run by hand: java com.aldevex.stubserver.StubServer [port]   (default 18080; data folder from
 * -Dstubserver.data or stubs/server/data above the working folder).
 */
public class StubServer {
	public static final int DEFAULT_PORT = 18080;
	/** The same routes over TLS (certificate for localhost in data/localhost.p12, password "stubserver"), beside DEFAULT_PORT. */
	public static final int DEFAULT_TLS_PORT = 18443;

	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private final HttpServer server;
	private final HttpsServer tlsServer;
	private final ExecutorService executor;
	private final List<Route> routes = new ArrayList<>();
	final MarketData data;
	final UserState users;
	final ListingSearch search;
	final PropertyDbStream dbStream;
	final List<JsonObject> messages = new ArrayList<>();
	/** Every refused licence, trial or subscription call, in order: method, path and parameters. */
	final List<JsonObject> refused = java.util.Collections.synchronizedList(new ArrayList<>());
	/** Images posted (profile photos, listing photos), served at /photos/uploads/<key>.png. */
	final Map<String, byte[]> uploads = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
	private final boolean log;

	public static StubServer start(int port) throws IOException {
		return new StubServer(port, new MarketData(MarketData.locate()), Boolean.getBoolean("stubserver.log"));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		StubServer s = new StubServer(port, new MarketData(MarketData.locate()), true);
		System.out.println("Stub server on " + s.getBaseUrl() + " (data " + s.data.dir + ")");
	}

	StubServer(int port, MarketData data, boolean log) throws IOException {
		this.data = data;
		this.log = log;
		users = new UserState(data);
		search = new ListingSearch(data, users);
		dbStream = new PropertyDbStream(data);
		for (JsonElement m : data.market.getAsJsonArray("messages")) {
			messages.add(m.getAsJsonObject());
		}
		new StartRoutes(this).register();
		new ListingRoutes(this).register();
		new AccountRoutes(this).register();
		new ChatRoutes(this).register();
		new ServiceRoutes(this).register();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		executor = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port == DEFAULT_PORT ? DEFAULT_TLS_PORT : 0), 50);
		tlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext(data.dir.resolve("localhost.p12"))));
		tlsServer.setExecutor(executor);
		tlsServer.createContext("/", this::handle);
		tlsServer.start();
	}

	private static javax.net.ssl.SSLContext tlsContext(java.nio.file.Path keyStore) throws IOException {
		try (InputStream in = java.nio.file.Files.newInputStream(keyStore)) {
			java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
			ks.load(in, "stubserver".toCharArray());
			javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, "stubserver".toCharArray());
			javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Base URL of the TLS listener (for links the app fetches over https only). */
	public String getTlsBaseUrl() {
		return "https://localhost:" + tlsServer.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		tlsServer.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://localhost:" + getPort();
	}

	// ---- routing ------------------------------------------------------------------------------

	interface Handler {
		Resp handle(Req req, Matcher m) throws Exception;
	}

	private static final class Route {
		final String method;
		final Pattern pattern;
		final Handler handler;

		Route(String method, String regex, Handler handler) {
			this.method = method;
			this.pattern = Pattern.compile(regex);
			this.handler = handler;
		}
	}

	/** Adds a route; method null = any; regex matches the whole path. */
	void route(String method, String regex, Handler handler) {
		routes.add(new Route(method, regex, handler));
	}

	private static final Pattern REFUSED = Pattern.compile("(?i).*(trial|subscription|licen[cs]e|purchase|billing|entitlement).*");

	private void handle(HttpExchange ex) throws IOException {
		Resp resp;
		Req req = null;
		try {
			req = new Req(ex);
			resp = null;
			if (REFUSED.matcher(req.path).matches()) {
				resp = refusal(req, users);
				JsonObject call = new JsonObject();
				call.addProperty("method", req.method);
				call.addProperty("path", req.path);
				for (String key : req.params.keySet()) {
					call.addProperty(key, req.param(key));
				}
				refused.add(call);
			}
			for (int i = 0; resp == null && i < routes.size(); i++) {
				Route r = routes.get(i);
				Matcher m = r.pattern.matcher(req.path);
				if ((r.method == null || r.method.equals(req.method)) && m.matches()) {
					resp = r.handler.handle(req, m);
				}
			}
			if (resp == null) {
				JsonObject o = error("No such resource: " + req.method + " " + req.path);
				resp = Resp.json(404, o);
			}
		} catch (java.util.NoSuchElementException e) {
			resp = Resp.json(404, error(e.getMessage()));
		} catch (Exception e) {
			resp = Resp.json(500, error(e.toString()));
		}
		if (log) {
			System.out.println("[stub] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + resp.status
					+ (req != null && !req.body.isEmpty() && req.body.length() < 300 ? "  body: " + req.body : ""));
		}
		resp.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
		if (resp.contentType != null) {
			ex.getResponseHeaders().set("Content-Type", resp.contentType);
		}
		if (resp.status == 304 || resp.status == 204 || "HEAD".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(resp.status, -1);
		} else {
			ex.sendResponseHeaders(resp.status, resp.body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(resp.body);
			}
		}
		ex.close();
	}

	/**
	 * Every licence, trial, subscription or purchase call is refused. A subscription status query
	 * answers that status (never active; error_code from the user's data: 2 subscription expired,
	 * 1 trial expired, 0 none), as the app's check reads it.
	 */
	static Resp refusal(Req req, UserState users) {
		JsonObject o = new JsonObject();
		o.addProperty("status", "error");
		o.addProperty("success", false);
		o.addProperty("valid", false);
		o.addProperty("active", false);
		o.addProperty("message", "Not available: this server grants no licence, trial or subscription.");
		if ("GET".equals(req.method) && req.path.contains("/subscription/")) {
			UserState.User u = users.byEmail(req.param("username", ""));
			String trial = u == null || u.trial == null ? null : UserState.str(u.trial, "status");
			String sub = u == null || u.subscription == null ? null : UserState.str(u.subscription, "status");
			o.addProperty("error_code", "expired".equals(sub) ? 2 : "expired".equals(trial) ? 1 : 0);
			o.addProperty("email_address", req.param("username", ""));
			return Resp.json(o);
		}
		return Resp.json(403, o);
	}

	static JsonObject error(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("status", "error");
		o.addProperty("success", false);
		o.addProperty("message", message);
		return o;
	}

	static JsonObject success() {
		JsonObject o = new JsonObject();
		o.addProperty("status", "success");
		o.addProperty("success", true);
		return o;
	}

	// ---- request / response -------------------------------------------------------------------

	/** One request: method, path, merged query and body parameters, headers, base URL. */
	public static final class Req {
		final HttpExchange ex;
		public final String method;
		public final String path;
		public final String body;
		public final byte[] rawBody;
		public final Map<String, List<String>> params = new LinkedHashMap<>();
		public final JsonElement json;
		public final String base;
		/** Multipart bodies: part name -> bytes (text parts are also in params). */
		public final Map<String, byte[]> parts = new LinkedHashMap<>();

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase(Locale.US);
			path = ex.getRequestURI().getRawPath();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			try (InputStream in = ex.getRequestBody()) {
				rawBody = in.readAllBytes();
			}
			String type = header("Content-Type");
			boolean multipart = type != null && type.toLowerCase(Locale.US).startsWith("multipart/");
			body = multipart ? "" : new String(rawBody, StandardCharsets.UTF_8);
			String trimmed = body.trim();
			JsonElement parsed = null;
			if ((type != null && type.toLowerCase(Locale.US).contains("json")) || trimmed.startsWith("{") || trimmed.startsWith("[")) {
				try {
					parsed = JsonParser.parseString(trimmed);
				} catch (RuntimeException e) {
					parsed = null;
				}
			}
			json = parsed;
			if (json != null && json.isJsonObject()) {
				flatten(json.getAsJsonObject(), params);
			} else if (!multipart && !trimmed.isEmpty()) {
				parseForm(trimmed, params);
			} else if (multipart) {
				parseMultipart(type);
			}
			String host = header("Host");
			base = "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
		}

		public String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		private void parseMultipart(String type) {
			int b = type.indexOf("boundary=");
			if (b < 0) {
				return;
			}
			String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = AccountRoutes.indexOf(rawBody, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				int next = AccountRoutes.indexOf(rawBody, delim, start);
				if (next < 0) {
					break;
				}
				String chunk = new String(rawBody, start, next - start, StandardCharsets.ISO_8859_1);
				int headerEnd = chunk.indexOf("\r\n\r\n");
				if (headerEnd >= 0) {
					java.util.regex.Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(chunk.substring(0, headerEnd));
					if (nm.find()) {
						int dataStart = start + headerEnd + 4;
						int dataEnd = next - 2;
						byte[] value = java.util.Arrays.copyOfRange(rawBody, dataStart, Math.max(dataStart, dataEnd));
						parts.put(nm.group(1), value);
						if (!chunk.substring(0, headerEnd).contains("filename=")) {
							params.computeIfAbsent(nm.group(1), x -> new ArrayList<>()).add(new String(value, StandardCharsets.UTF_8));
						}
					}
				}
				pos = next;
			}
		}

		public String param(String name) {
			return ListingSearch.first(params, name);
		}

		public String param(String name, String def) {
			String v = param(name);
			return v == null ? def : v;
		}

		public JsonObject jsonObject() {
			return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
		}
	}

	static void parseForm(String raw, Map<String, List<String>> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = decode(eq >= 0 ? pair.substring(0, eq) : pair);
			String v = eq >= 0 ? decode(pair.substring(eq + 1)) : "";
			into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** JSON object fields as parameters: arrays give repeated values, objects their JSON text. */
	static void flatten(JsonObject o, Map<String, List<String>> into) {
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			List<String> values = into.computeIfAbsent(e.getKey(), x -> new ArrayList<>());
			JsonElement v = e.getValue();
			if (v.isJsonArray()) {
				for (JsonElement item : v.getAsJsonArray()) {
					values.add(item.isJsonPrimitive() ? item.getAsString() : item.toString());
				}
			} else if (v.isJsonPrimitive()) {
				values.add(v.getAsString());
			} else if (v.isJsonObject()) {
				values.add(v.toString());
			}
		}
	}

	/** One response. */
	public static final class Resp {
		final int status;
		final String contentType;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Resp(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Resp json(int status, JsonElement json) {
			return new Resp(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
		}

		static Resp json(JsonElement json) {
			return json(200, json);
		}

		static Resp text(int status, String contentType, String text) {
			return new Resp(status, contentType, text.getBytes(StandardCharsets.UTF_8));
		}

		static Resp notModified() {
			return new Resp(304, null, new byte[0]);
		}

		Resp header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	// ---- shared helpers for the route classes -------------------------------------------------

	LocalDate today() {
		return data.today;
	}

	static JsonArray array(List<? extends JsonElement> items) {
		JsonArray a = new JsonArray();
		items.forEach(a::add);
		return a;
	}
}
