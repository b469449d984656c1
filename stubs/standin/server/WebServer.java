/*
 * Stand-in for the app store's servers: the wearable device list server
 * (DeviceConfigManager, /upgrade/upgradeOta) and the update server (MessageReceiver.url,
 * /upgrade/checkVersion). It answers from the data it holds.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WebServer {
	/** Version of the device list, and device names by device code (null: the entry has no list). */
	public String deviceVersion = "1.0.0";
	public final Map<String, List<String>> devices = new LinkedHashMap<>();

	/** The newest app: version name, upgrade URL and the lines of its description. */
	public String versionName = "1.0";
	public String upgradeUrl = "";
	public final List<String> description = new ArrayList<>();

	private final HttpServer server;

	public WebServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upgrade/upgradeOta", e -> answer(e, deviceList()));
		server.createContext("/upgrade/checkVersion", e -> answer(e, release()));
		server.start();
	}

	/** The URL of the given path on this server. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	/** [{"version":v}, {"tag":"device","code":c,"deviceList":["name",...]}, ...] */
	private String deviceList() {
		StringBuilder sb = new StringBuilder("[{\"version\":" + quote(deviceVersion) + "}");
		for (Map.Entry<String, List<String>> e : devices.entrySet()) {
			sb.append(",{\"tag\":\"device\",\"code\":").append(quote(e.getKey()));
			if (e.getValue() == null) {
				sb.append("}");
				continue;
			}
			sb.append(",\"deviceList\":[");
			for (int i = 0; i < e.getValue().size(); i++) {
				sb.append(i > 0 ? "," : "").append(quote(e.getValue().get(i)));
			}
			sb.append("]}");
		}
		return sb.append("]").toString();
	}

	/** {"versionName":v,"description":"line;line","upgradeURL":u} */
	private String release() {
		return "{\"versionName\":" + quote(versionName) + ",\"description\":"
				+ quote(String.join(";", description)) + ",\"upgradeURL\":" + quote(upgradeUrl) + "}";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
