/**
 * Stand-in for the promo server (promo-server.example), which can't be had here.
 * It serves from a data folder: events.json maps each app package to its event,
 * and assets/ holds the event's images. It listens on a free loopback port and
 * points the JVM's http proxy at itself, so the code's URLs stay as they are.
 **/
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class PromoServer {

	private final File mDataFolder;
	private final HttpServer mServer;

	public PromoServer(File dataFolder) throws IOException {
		mDataFolder = dataFolder;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/promo/GetPromoInfo.php", this::getPromoInfo);
		mServer.createContext("/promo/assets/", this::getAsset);
		mServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
	}

	public void stop() {
		mServer.stop(0);
	}

	/** POST {"BundleID": package}: that package's event, or Result false when it has none **/
	private void getPromoInfo(HttpExchange exchange) throws IOException {
		JSONObject reply = new JSONObject();
		try {
			String bundleID = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("BundleID");
			String events = new String(Files.readAllBytes(new File(mDataFolder, "events.json").toPath()), StandardCharsets.UTF_8);
			JSONObject event = new JSONObject(events).optJSONObject(bundleID);
			reply.put("Result", event != null);
			if (event != null) {
				reply.put("Event", event);
			}
		} catch (Exception e) {
			send(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** GET /promo/assets/<name>: the file from the data folder's assets, 404 when absent **/
	private void getAsset(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/promo/assets/".length());
		File file = new File(new File(mDataFolder, "assets"), name);
		if (file.isFile()) {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
