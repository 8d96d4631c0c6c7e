// Stand-in for FCM's send endpoint (a server): a loopback HTTP server that takes a legacy send
// POST, checks the "key=" Authorization header and the "to" token, prints the message and answers
// with a message id. Start it with main and pass its URL to the app as -Dfcm.api=URL.
package com.google.firebase.messaging;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

public final class FcmStandInServer {
	private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

	private FcmStandInServer() {
	}

	/** Listens on 127.0.0.1; port 0 lets the OS choose. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/fcm/send", FcmStandInServer::handle);
		server.start();
		return server;
	}

	public static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/fcm/send";
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				answer(exchange, 405, "{\"error\":\"POST only\"}");
				return;
			}
			String key = exchange.getRequestHeaders().getFirst("Authorization");
			if (key == null || !key.startsWith("key=") || key.length() == 4) {
				answer(exchange, 401, "{\"error\":\"missing or bad Authorization key\"}");
				return;
			}
			JSONObject message;
			try {
				message = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} catch (JSONException e) {
				answer(exchange, 400, "{\"error\":\"body is not JSON\"}");
				return;
			}
			String to = message.optString("to", "");
			if (to.isEmpty()) {
				answer(exchange, 400, "{\"error\":\"missing to\"}");
				return;
			}
			long id = ids.incrementAndGet();
			System.out.println("FCM message to " + to + ": " + message.opt("notification"));
			JSONObject reply = new JSONObject()
					.put("multicast_id", id)
					.put("success", 1)
					.put("failure", 0)
					.put("results", new JSONArray().put(new JSONObject().put("message_id", "0:" + id)));
			answer(exchange, 200, reply.toString());
		} catch (JSONException e) {
			answer(exchange, 500, "{\"error\":\"" + e.getMessage() + "\"}");
		}
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The port is the first argument, else -Dfcm.port, else one the OS chooses. */
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("fcm.port", "0"));
		HttpServer server = start(port);
		System.out.println("FCM stand-in listening; start the app with -Dfcm.api=" + url(server));
	}
}
