package com.welvotra.dairyqueen.mydq.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Backend stand-in (not shipped in the app): one HTTPS server on 127.0.0.1 standing in for the
 * app's gateway (/gateway/), messaging platform V2 (/messaging/), analytics service (/analytics/)
 * and ad/image server (/images/), with plain admin requests (/admin/) for the till's side and the
 * back office. Its state lives in {@link StandInState}; its seed is stubs/gateway/seed.
 */
public final class GatewayStandIn {

	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	/** The running server, kept in the system properties so a second class loader (a new Robolectric sandbox) finds it. */
	private static final String RUNNING = "gateway.standin.server";
	private static final Path SEED = Paths.get("stubs", "gateway", "seed");

	private final StandInState state;
	/** Replies already given to a request with a requestId, sent again as they were when the same request comes again. */
	private final Map<String, String[]> replies = new LinkedHashMap<String, String[]>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String[]> eldest) {
			return size() > 10000;
		}
	};

	private GatewayStandIn(String base) throws IOException {
		state = new StandInState(base, JsonParser.parseString(Files.readString(SEED.resolve("seed.json"))).getAsJsonObject());
	}

	/** Starts the stand-in on the port of the system property gateway.port (default 8443), unless it already runs in this JVM. */
	public static synchronized void start() throws Exception {
		if (System.getProperties().get(RUNNING) != null) {
			return;
		}
		int port = Integer.getInteger("gateway.port", 8443);
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore", "target/localhost.p12")))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		GatewayStandIn standIn = new GatewayStandIn("https://localhost:" + port);
		server.createContext("/", standIn::handle);
		server.start();
		System.getProperties().put(RUNNING, server);
	}

	public static synchronized void stop() {
		Object server = System.getProperties().remove(RUNNING);
		if (server != null) {
			((HttpServer) server).stop(0);
		}
	}

	/** Runs the stand-in alone, for trying the app by hand. */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Backend stand-in on https://localhost:" + Integer.getInteger("gateway.port", 8443));
		Thread.currentThread().join();
	}

	/** Requests are handled one at a time, on the server's dispatcher thread. */
	private void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> a = form(x.getRequestURI().getRawQuery());
			if (path.startsWith("/images/")) {
				Path image = SEED.resolve("images").resolve(path.substring(8)).normalize();
				boolean found = image.startsWith(SEED.resolve("images")) && Files.isRegularFile(image);
				send(x, found ? 200 : 404, "image/png", found ? Files.readAllBytes(image) : new byte[0]);
			} else if (path.equals("/analytics/analyticsService")) {
				json(x, 200, analytics(text));
			} else if (path.startsWith("/messaging/")) {
				json(x, 200, messaging(path.substring(10), x.getRequestHeaders().getFirst("mz_token"), a));
			} else if (path.equals("/admin/store")) {
				reply(x, envelope(() -> state.putStore(JsonParser.parseString(text).getAsJsonObject())));
			} else {
				a.putAll(form(text));
				if (path.startsWith("/gateway/")) {
					reply(x, gateway(path.substring(9), a));
				} else if (path.startsWith("/admin/")) {
					reply(x, envelope(() -> state.admin(path.substring(7), a)));
				} else {
					json(x, 404, GSON.toJson(Map.of("error", "Not found: " + path)));
				}
			}
		} catch (StandInState.Fail f) {
			json(x, f.httpStatus, GSON.toJson(Map.of("error", f.getMessage())));
		} catch (Exception e) {
			e.printStackTrace();
			json(x, 500, GSON.toJson(Map.of("error", String.valueOf(e))));
		} finally {
			x.close();
		}
	}

	/** A gateway reply; a request sent again with the same requestId (and arguments) gets the first reply again. */
	private String[] gateway(String path, Map<String, String> a) throws Exception {
		String key = a.get("requestId") == null ? null : path + new TreeMap<>(a);
		String[] reply = key == null ? null : replies.get(key);
		if (reply == null) {
			reply = envelope(() -> state.gateway(path, a));
			if (key != null) {
				replies.put(key, reply);
			}
		}
		return reply;
	}

	/** Something that computes the data of a reply or throws Fail. */
	private interface Call {
		Object data() throws Exception;
	}

	/**
	 * The envelope {status, errorCode, data, message} and its HTTP status. message comes last: on a
	 * 401 the app blanks everything from "message" to the end of the line.
	 */
	private static String[] envelope(Call call) throws Exception {
		Map<String, Object> m = new LinkedHashMap<>();
		int status = 200;
		try {
			Object data = call.data();
			m.put("status", "Success");
			m.put("errorCode", null);
			m.put("data", data);
			m.put("message", null);
		} catch (StandInState.Fail f) {
			status = f.httpStatus;
			m.put("status", "Failure");
			m.put("errorCode", f.code);
			m.put("data", null);
			m.put("message", f.getMessage());
		} catch (IllegalArgumentException e) {
			m.put("status", "Failure");
			m.put("errorCode", "INVALID_PARAMETER");
			m.put("data", null);
			m.put("message", "Invalid parameter: " + e.getMessage());
		}
		return new String[] {String.valueOf(status), GSON.toJson(m)};
	}

	/** Messaging platform V2: bare JSON, the user named by the mz_token header. */
	private String messaging(String path, String messagingToken, Map<String, String> a) throws Exception {
		if (path.equals("/chat/getfullhistory")) {
			return GSON.toJson(state.history(messagingToken, a.get("since")));
		}
		if (path.equals("/user/removeDeviceToken")) {
			state.removeDeviceToken(messagingToken, a.get("deviceToken"));
			return "{}";
		}
		throw new StandInState.Fail(404, "NOT_FOUND", "Not found: " + path);
	}

	/** Analytics: a JSON-RPC 2.0 call whose recordEvent params are recorded. */
	private String analytics(String body) {
		JsonObject call = JsonParser.parseString(body).getAsJsonObject();
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("jsonrpc", "2.0");
		reply.put("id", call.get("id"));
		if ("recordEvent".equals(call.get("method").getAsString())) {
			state.analytics.add(call.get("params"));
			reply.put("result", Map.of("recorded", state.analytics.size()));
		} else {
			reply.put("error", Map.of("code", -32601, "message", "Method not found"));
		}
		return GSON.toJson(reply);
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> a = new HashMap<>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty()) {
					a.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return a;
	}

	private static void reply(HttpExchange x, String[] statusAndJson) throws IOException {
		json(x, Integer.parseInt(statusAndJson[0]), statusAndJson[1]);
	}

	private static void json(HttpExchange x, int status, String json) throws IOException {
		send(x, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}
}
