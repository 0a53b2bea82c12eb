/*
 * Replacement for the event server that EventUploader talks to (the real one can't be had): a
 * small HTTP server on loopback. UPLOAD_PATH decodes the form field msg (base64 JSON), keeps it
 * and answers resultCode 2000, or 4000 when msg is missing or not JSON. IP_PATH answers the
 * caller's own address as {"code":"0","data":{"ip":...}}.
 */
package eventserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventServer {
	public static final String UPLOAD_PATH = "/upload";
	public static final String IP_PATH = "/IP/";

	private final HttpServer server;
	private final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();

	public EventServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(UPLOAD_PATH, this::upload);
		server.createContext(IP_PATH, this::ip);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The payloads received so far, oldest first. */
	public List<JSONObject> received() {
		return received;
	}

	public void stop() {
		server.stop(0);
	}

	private void upload(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int code = 4000;
		for (String pair : body.split("&")) {
			if (pair.startsWith("msg=")) {
				// The field may come URL-encoded or raw: a raw '+' then decodes to a space.
				String msg = URLDecoder.decode(pair.substring(4), "UTF-8").replace(' ', '+');
				try {
					received.add(new JSONObject(new String(Base64.getDecoder().decode(msg), StandardCharsets.UTF_8)));
					code = 2000;
				} catch (IllegalArgumentException | JSONException e) {
					// not base64 JSON: the code stays 4000
				}
			}
		}
		answer(exchange, "{\"resultCode\":" + code + "}");
	}

	private void ip(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
		answer(exchange, "{\"code\":\"0\",\"data\":{\"ip\":\"" + ip + "\"}}");
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
