/*
 * Serves the catalog as JSON, generated JPEG images and small click pages over a local HTTP server
 * on a free port the system picks; start() creates it once per process and sets the two address
 * properties so the SDK calls it. Each request's query, plus the form body of a POST, is decoded
 * into one map that the path dispatch reads. Points exist only in this process's memory, keyed by
 * device id, so a restart resets them; setscore adds the score to the total under the map's lock.
 * Any exception in a handler becomes a 500 reply whose body is the exception text.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's two servers, which are not to be had here: the points backend
 * (/services/mobile/getpricerate, /points, /setscore) and the product catalog (/api/v2/categories,
 * /api/v2/products with their images). It serves the catalog in stubs/standin/catalog.json on
 * 127.0.0.1 and keeps each device's points in memory.
 */
public class BackendServer {
	private static final String SIZES[][] = { { "Small", "32", "40" }, { "Medium", "112", "140" },
			{ "Large", "164", "205" }, { "IPhoneSmall", "100", "125" }, { "IPhone", "288", "360" },
			{ "Original", "600", "750" } };

	private static BackendServer running;

	private final HttpServer server;
	private final JSONObject catalog;
	private final String base;
	private final Map<String, Long> points = new HashMap<String, Long>();
	private final String lastModified;

	/**
	 * Starts the server once per process and points the SDK's address settings at it.
	 */
	public static synchronized BackendServer start() throws IOException, JSONException {
		if (running == null) {
			running = new BackendServer();
			System.setProperty("brirofen.secure_address", running.base + "/services/mobile");
			System.setProperty("brirofen.catalog_address", running.base + "/api/v2");
		}
		return running;
	}

	private BackendServer() throws IOException, JSONException {
		catalog = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/catalog.json")),
				StandardCharsets.UTF_8));
		SimpleDateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		lastModified = format.format(new Date());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	public String getBase() {
		return base;
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod()))
			params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));

		if (path.equals("/api/v2/categories")) {
			JSONObject metadata = new JSONObject().put("root", catalog.getJSONObject("root"))
					.put("maxDepth", catalog.getString("maxDepth"));
			sendJson(exchange, 200, new JSONObject().put("metadata", metadata).put("categories",
					catalog.getJSONArray("categories")));
		} else if (path.equals("/api/v2/products")) {
			sendJson(exchange, 200, products(params));
		} else if (path.startsWith("/images/") && path.endsWith(".jpg")) {
			exchange.getResponseHeaders().set("Last-Modified", lastModified);
			send(exchange, 200, "image/jpeg", image(path.substring(8, path.length() - 4)));
		} else if (path.startsWith("/click/")) {
			send(exchange, 200, "text/html", ("<html><body><h1>Prize " + path.substring(7)
					+ "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/services/mobile/getpricerate")) {
			sendJson(exchange, 200, new JSONObject().put("rate", catalog.getInt("rate")));
		} else if (path.equals("/services/mobile/points")) {
			sendJson(exchange, 200, new JSONObject().put("points", getPoints(params.get("deviceid"))));
		} else if (path.equals("/services/mobile/setscore")) {
			String gamesKey = params.get("gameskey");
			String deviceId = params.get("deviceid");
			if (gamesKey == null || gamesKey.isEmpty() || deviceId == null || deviceId.isEmpty()) {
				sendJson(exchange, 400, new JSONObject().put("error", "gameskey and deviceid are required"));
				return;
			}
			synchronized (points) {
				points.put(deviceId, getPoints(deviceId) + Long.parseLong(params.get("score")));
			}
			sendJson(exchange, 200, new JSONObject().put("points", getPoints(deviceId)));
		} else {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	public long getPoints(String deviceId) {
		synchronized (points) {
			Long value = points.get(deviceId);
			return value == null ? 0 : value;
		}
	}

	/**
	 * The page of products that match cat and fts (in the name or the brand, any case), from
	 * offset, at most limit of them, with the total that match.
	 */
	private JSONObject products(Map<String, String> params) throws JSONException {
		String cat = params.get("cat");
		String fts = params.containsKey("fts") ? params.get("fts").toLowerCase(Locale.ROOT) : null;
		int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
		int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
		JSONArray all = catalog.getJSONArray("products");
		JSONArray page = new JSONArray();
		int total = 0;
		for (int i = 0; i < all.length(); i++) {
			JSONObject item = all.getJSONObject(i);
			String brand = item.getJSONObject("brand").getString("name");
			if (cat != null && !cat.equals(item.getString("cat")))
				continue;
			if (fts != null && !(item.getString("name") + " " + brand).toLowerCase(Locale.ROOT).contains(fts))
				continue;
			// total counts every match, not just the page, so an offset past the last match gives
			// an empty page with the full total.
			if (total >= offset && total < offset + limit)
				page.put(product(item));
			total++;
		}
		JSONObject metadata = new JSONObject().put("offset", offset).put("limit", limit).put("total", total);
		return new JSONObject().put("metadata", metadata).put("products", page);
	}

	private JSONObject product(JSONObject item) throws JSONException {
		long id = item.getLong("id");
		JSONObject sizes = new JSONObject();
		for (String[] size : SIZES) {
			JSONObject json = new JSONObject().put("sizeName", size[0]).put("url",
					base + "/images/" + id + "_" + size[0] + ".jpg");
			if (!size[0].equals("Original"))
				json.put("width", Integer.parseInt(size[1])).put("height", Integer.parseInt(size[2]));
			sizes.put(size[0], json);
		}
		JSONObject brand = new JSONObject(item.getJSONObject("brand").toString()).put("url",
				base + "/brands/" + item.getJSONObject("brand").getString("id"));
		return new JSONObject().put("id", id).put("name", item.getString("name"))
				.put("price", item.getInt("price")).put("clickUrl", base + "/click/" + id)
				.put("brand", brand).put("image", new JSONObject().put("sizes", sizes));
	}

	/**
	 * A plain picture of the size named in "id_Size", in a colour that tells products apart.
	 */
	private static byte[] image(String name) throws IOException {
		String[] parts = name.split("_");
		String[] size = SIZES[5];
		for (String[] known : SIZES)
			if (known[0].equals(parts[parts.length - 1]))
				size = known;
		BufferedImage image = new BufferedImage(Integer.parseInt(size[1]), Integer.parseInt(size[2]),
				BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(Math.floorMod(parts[0].hashCode(), 12) / 12f, 0.6f, 0.8f);
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null)
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		return params;
	}

	private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
		send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
