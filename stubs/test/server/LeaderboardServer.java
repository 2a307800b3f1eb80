/*
 * Loads the PKCS12 keystore from the trust-store system properties as its own server key, then
 * routes every path to handle(). handle() decodes the query and checks the HMAC through signed().
 * For registerdevice it checks against the key sent in the request; for every other call, against
 * the key kept for that uid. Under the object's lock it keeps the highest score per leaderboard
 * and per leaderboard/player pair. gettopscore answers 0 where no score is kept, and unknown paths
 * get 404.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's leaderboard server, which is not here: HTTPS on this machine, answering
 * registerdevice, gettoken, posthiscore and gettopscore from the devices and scores it keeps in
 * memory. Every call but registerdevice must come from a registered uid, signed with its key;
 * otherwise it gets 401. Its certificate is the keystore named by javax.net.ssl.trustStore.
 */
public class LeaderboardServer {
	private final Map<String, String> keys = new HashMap<String, String>();
	private final Map<String, Long> scores = new HashMap<String, Long>();
	private HttpsServer server;

	public static void main(String[] args) throws Exception {
		new LeaderboardServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
		System.out.println("Leaderboard stand-in listening on https://127.0.0.1:" + (args.length > 0 ? args[0] : "443"));
	}

	public LeaderboardServer start(int port) throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The uids registered so far. */
	public synchronized int devices() {
		return keys.size();
	}

	/** Forgets every registered device, as a server that lost its data would. */
	public synchronized void forgetDevices() {
		keys.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String call = exchange.getRequestURI().getPath().substring(1);
		int status = 200;
		String body = "";
		synchronized (this) {
			String board = q.get("leaderboard");
			String player = board + "/" + q.get("player");
			if (call.equals("registerdevice")) {
				if (signed(q, q.get("key"))) keys.put(q.get("uid"), q.get("key"));
				else status = 401;
			} else if (!signed(q, keys.get(q.get("uid")))) {
				status = 401;
			} else if (call.equals("gettoken")) {
				body = "{\"token\":\"" + UUID.randomUUID() + "\",\"expiration\":\"" + (System.currentTimeMillis() + 3600000) + "\"}";
			} else if (call.equals("posthiscore")) {
				long score = Long.parseLong(q.get("score"));
				scores.merge(board, score, Math::max);
				scores.merge(player, score, Math::max);
			} else if (call.equals("gettopscore")) {
				body = "{\"score\":\"" + scores.getOrDefault(board, 0L) + "\",\"leaderboard\":\"" + board
						+ "\",\"playerScore\":\"" + scores.getOrDefault(player, 0L) + "\"}";
			} else {
				status = 404;
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The request's signature is the HMAC-SHA256 of its timestamp under the device's key. */
	private static boolean signed(Map<String, String> q, String key) {
		if (key == null || q.get("timestamp") == null) return false;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(q.get("timestamp").getBytes(StandardCharsets.UTF_8)));
			return expected.equals(q.get("signature"));
		} catch (Exception e) {
			return false;
		}
	}
}
