package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the vendor's server (app.examplevendor.example) and the store (market.android.com),
 * which can't be reached here. It listens on a loopback port and answers, from catalogue.json and
 * the icons/ folder beside it, the paths the app asks for:
 * featured_app_v2.php (the package's update and recommendation data), icons/NAME,
 * featured_app_list_v4.php (a plain page of the store's apps), and the store's
 * suggest/SuggRequest (keyword tips) and search (a result page).
 * The app reaches it as a proxy: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 * Run alone: java -cp target/classes:ANDROID_ALL_JAR stubserver.StubServer [port]
 */
public class StubServer implements HttpHandler {
	/** The catalogue; a test may change it while the server runs. */
	public final JSONObject catalogue;
	private final File mDir;
	private final HttpServer mServer;

	public StubServer(File dir, int port) throws IOException, JSONException {
		mDir = dir;
		catalogue = new JSONObject(new String(Files.readAllBytes(new File(dir, "catalogue.json").toPath()),
				StandardCharsets.UTF_8));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Points http.proxyHost and http.proxyPort of this JVM at the server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		try {
			if (path.equals("/featured_app_v2.php")) {
				JSONObject app = catalogue.getJSONObject("vendor").optJSONObject(query.get("package_name"));
				if (app == null) {
					send(exchange, 404, "text/plain", "no such package");
				} else {
					send(exchange, 200, "application/json", app.toString());
				}
			} else if (path.startsWith("/icons/")) {
				File icon = new File(mDir, path.substring(1));
				if (icon.isFile()) {
					send(exchange, 200, "image/png", Files.readAllBytes(icon.toPath()));
				} else {
					send(exchange, 404, "text/plain", "no such icon");
				}
			} else if (path.equals("/featured_app_list_v4.php")) {
				send(exchange, 200, "text/html", appLinks("", "javascript:android.gotoMarket('", "')"));
			} else if (path.equals("/suggest/SuggRequest")) {
				JSONArray tips = new JSONArray();
				JSONArray store = catalogue.getJSONArray("store");
				for (int i = 0; i < store.length(); i++) {
					String title = store.getJSONObject(i).getString("title");
					if (matches(title, query.get("query"))) {
						tips.put(new JSONObject().put("s", title));
					}
				}
				send(exchange, 200, "application/json", tips.toString());
			} else if (path.equals("/search")) {
				send(exchange, 200, "text/html", appLinks(query.get("q"), "/store/apps/details?id=", ""));
			} else {
				send(exchange, 404, "text/plain", "unknown path " + path);
			}
		} catch (JSONException e) {
			send(exchange, 500, "text/plain", e.toString());
		}
	}

	/** An HTML page with a link to each store app whose title holds the keyword. */
	private String appLinks(String keyword, String hrefStart, String hrefEnd) throws JSONException {
		StringBuilder page = new StringBuilder("<html><body><ul>\n");
		JSONArray store = catalogue.getJSONArray("store");
		for (int i = 0; i < store.length(); i++) {
			JSONObject app = store.getJSONObject(i);
			if (matches(app.getString("title"), keyword)) {
				page.append("<li><a href=\"").append(hrefStart).append(app.getString("package_name")).append(hrefEnd)
						.append("\">").append(app.getString("title")).append("</a></li>\n");
			}
		}
		return page.append("</ul></body></html>\n").toString();
	}

	private static boolean matches(String title, String keyword) {
		return keyword != null && title.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(new File("stubs/stubserver"), args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("stub server on localhost:" + server.getPort());
	}
}
