/*
 * Stand-in for the ad servers that the library calls: it is not the real service. It answers, on
 * 127.0.0.1:80, the URLs that the library's code builds (configuration, impressions, the app list,
 * app details, action logs, images and the apps' APK files) from the data under stubs/data and the
 * APKs that the build makes with aapt (target/stub-apks). The code's host names reach it through
 * stubs/hosts, given to the JVM as -Djdk.net.hosts.file. Tests start and stop it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class AdServers {

	static final File DATA = new File("stubs/data");
	static final File APKS = new File("target/stub-apks");

	/** The query strings of the impressions and of the action logs received, in order. */
	public final List<String> impressions = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
	/** Host names that answer 503, as a server that is down does; a test sets them. */
	public final Set<String> down = Collections.synchronizedSet(new HashSet<String>());

	private final HttpServer server;

	private AdServers() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				answer(exchange);
			} catch (IOException e) {
				// the client went away, as the downloader does after reading the headers
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public static AdServers start() throws IOException {
		return new AdServers();
	}

	public void stop() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = params(query);
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (down.contains(exchange.getRequestHeaders().getFirst("Host"))) {
			send(exchange, 503, new byte[0]);
		} else if (path.endsWith("/getinfo.ashx")) {
			File config = config(params.get("appid"));
			send(exchange, 200, config != null ? Files.readAllBytes(config.toPath()) : "[\"empty\"]".getBytes("UTF-8"));
		} else if (path.endsWith("/exmet.ashx")) {
			impressions.add(query);
			send(exchange, 200, "ok".getBytes("UTF-8"));
		} else if (path.endsWith("/getList.do") || path.endsWith("/getAppDetail.do")) {
			String appId = params.get("appId");
			if (appId == null || appId.isEmpty()) {
				send(exchange, 601, "{}".getBytes("UTF-8"));
			} else if (config(appId) == null) {
				send(exchange, 605, "{}".getBytes("UTF-8"));
			} else {
				File file = path.endsWith("/getList.do") ? new File(DATA, "list.json") : new File(DATA, "detail-" + params.get("adId") + ".json");
				sendFile(exchange, file);
			}
		} else if (path.endsWith("/actionLog.do")) {
			actions.add(query);
			send(exchange, 200, "{\"status\":\"ok\"}".getBytes("UTF-8"));
		} else if (path.startsWith("/img/")) {
			sendFile(exchange, new File(DATA, "img/" + name));
		} else if (path.startsWith("/down/")) {
			// the list's resourceUrl redirects to the file, as the real one does
			exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/apk/" + name);
			exchange.sendResponseHeaders(302, -1);
		} else if (path.startsWith("/apk/")) {
			File apk = new File(APKS, name);
			sendApk(exchange, apk.exists() ? apk : new File(DATA, name));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private static File config(String appId) {
		File file = new File(DATA, "config-" + appId + ".json");
		return appId != null && file.exists() ? file : null;
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (!file.exists()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		// octet-stream: on the JVM URL.getContent() turns image/* into an AWT image source
		exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".png") ? "application/octet-stream" : "application/json; charset=UTF-8");
		send(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	/** The whole file, or for "Range: bytes=a-b" that part with 206, sent in slow pieces. */
	private static void sendApk(HttpExchange exchange, File file) throws IOException {
		if (!file.exists()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		if (range == null) {
			send(exchange, 200, bytes);
			return;
		}
		String[] span = range.replace("bytes=", "").split("-");
		int start = Integer.parseInt(span[0]);
		int end = span.length > 1 && !span[1].isEmpty() ? Math.min(Integer.parseInt(span[1]), bytes.length - 1) : bytes.length - 1;
		exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
		exchange.sendResponseHeaders(206, end - start + 1);
		OutputStream out = exchange.getResponseBody();
		for (int i = start; i <= end; i += 64) {
			out.write(bytes, i, Math.min(64, end + 1 - i));
			out.flush();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}
}
