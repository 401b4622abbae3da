// Stand-in for the vendor's push server, which can't be had here: keeps the registered devices in
// memory and answers the register and unregister requests that AlgoritmaPushNotification sends.
// Run it as `java stubs/server/pushserver/PushServer.java <port> <application_id> <password>`.
package pushserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PushServer {

	private static final Pattern STRING_FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	public record Device(String account, String type) {
	}

	private final Map<String, Device> devices = new ConcurrentHashMap<>();
	private final String applicationId;
	private final String password;
	private final HttpServer server;

	public PushServer(int port, String applicationId, String password) throws IOException {
		this.applicationId = applicationId;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/service/device/register", exchange -> answer(exchange, true));
		server.createContext("/service/device/unregister", exchange -> answer(exchange, false));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public Device device(String deviceId) {
		return devices.get(deviceId);
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange, boolean register) throws IOException {
		Map<String, String> request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String deviceId = request.get("device_id");
		String status;
		if (!applicationId.equals(request.get("application_id")) || !password.equals(request.get("password"))) {
			status = "UNAUTHORIZED";
		} else if (deviceId == null || deviceId.isEmpty()) {
			status = "MISSING_DEVICE_ID";
		} else if (register) {
			devices.put(deviceId, new Device(request.get("account_id"), request.get("device_type")));
			status = "OK";
		} else {
			status = (devices.remove(deviceId) != null) ? "OK" : "UNKNOWN_DEVICE";
		}
		System.out.println(exchange.getRequestURI().getPath() + " device=" + deviceId + " account=" + request.get("account_id") + " status=" + status);
		byte[] body = ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The string fields of a flat JSON object. */
	private static Map<String, String> parse(String json) {
		Map<String, String> fields = new HashMap<>();
		Matcher m = STRING_FIELD.matcher(json);
		while (m.find()) {
			fields.put(unescape(m.group(1)), unescape(m.group(2)));
		}
		return fields;
	}

	private static String unescape(String text) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				c = text.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
					i += 4;
				} else if ("bfnrt".indexOf(c) >= 0) {
					c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
				}
			}
			out.append(c);
		}
		return out.toString();
	}

	public static void main(String[] args) throws IOException {
		PushServer server = new PushServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("push server stand-in listening on http://127.0.0.1:" + server.getPort());
	}
}
