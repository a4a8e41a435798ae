/*
 * Stand-in for the image search services that the app calls (DrawImageAccess) and for the image
 * hosts that its results name. It serves a small catalogue (catalogue.txt beside this file):
 *  - http://search.yahooapis.jp/ImageSearchService/V2/imageSearch and
 *    .../PremiumImageSearchService/V1/imageSearch: ResultSet XML of the entries whose tags hold
 *    every word of `query`, from `start` (1-based), `results` at most, adult entries only with
 *    adult_ok=1; 403 for an appid of 50 characters or fewer;
 *  - https://ajax.googleapis.com/ajax/services/search/images: the same search as JSON, from `start`
 *    (0-based), `rsz` at most, adult entries only with safe=off;
 *  - http://localhost/image/NAME.jpg and /thumbnail/NAME.jpg: JPEG images in the entry's colour,
 *    at its size, thumbnails at most 144 px.
 * Run: java stubs/ImageSearch.java KEYSTORE PASSWORD (ports 80 and 443 on 127.0.0.1); the app's
 * host names reach it through stubs/hosts.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ImageSearch {
	record Entry(String name, List<String> tags, int width, int height, Color colour, boolean adult) {}

	static final List<Entry> catalogue = new ArrayList<>();
	static final String IMAGES = "http://localhost";

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Path.of("stubs/catalogue.txt"))) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.trim().split("\\s+");
			catalogue.add(new Entry(f[0], Arrays.asList(f[1].split(",")), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
					new Color(Integer.parseInt(f[4], 16)), f[5].equals("yes")));
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/ImageSearchService/V2/imageSearch", ImageSearch::yahoo);
		http.createContext("/PremiumImageSearchService/V1/imageSearch", ImageSearch::yahoo);
		http.createContext("/image/", e -> image(e, false));
		http.createContext("/thumbnail/", e -> image(e, true));
		http.start();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			keys.load(in, args[1].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, args[1].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/ajax/services/search/images", ImageSearch::google);
		https.start();
		System.out.println("image search stand-in: http://127.0.0.1:80, https://127.0.0.1:443, " + catalogue.size() + " images");
	}

	static Map<String, String> query(HttpExchange e) {
		Map<String, String> q = new HashMap<>();
		String raw = e.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	static int number(Map<String, String> q, String key, int otherwise) {
		try {
			return Integer.parseInt(q.get(key));
		} catch (NumberFormatException ex) {
			return otherwise;
		}
	}

	/** The entries whose tags hold every word of the query, in catalogue order. */
	static List<Entry> search(String words, boolean adult) {
		List<Entry> found = new ArrayList<>();
		List<String> wanted = Arrays.asList(words.toLowerCase().trim().split("\\s+"));
		for (Entry entry : catalogue) {
			if ((adult || !entry.adult) && entry.tags.containsAll(wanted)) found.add(entry);
		}
		return found;
	}

	static List<Entry> page(List<Entry> all, int from, int count) {
		from = Math.max(0, Math.min(from, all.size()));
		return all.subList(from, Math.min(all.size(), from + Math.max(0, count)));
	}

	static int[] thumbnailSize(Entry entry) {
		double scale = Math.min(1.0, 144.0 / Math.max(entry.width, entry.height));
		return new int[] { (int) Math.round(entry.width * scale), (int) Math.round(entry.height * scale) };
	}

	static void yahoo(HttpExchange e) throws IOException {
		Map<String, String> q = query(e);
		String appid = q.getOrDefault("appid", "");
		// The 403 here depends only on the appid's length. The public Yahoo service checks whether
		// the id is registered, not how long it is.
		if (appid.length() <= 50) {
			send(e, 403, "text/plain", "invalid appid".getBytes(StandardCharsets.UTF_8));
			return;
		}
		List<Entry> all = search(q.getOrDefault("query", ""), "1".equals(q.get("adult_ok")));
		int start = number(q, "start", 1);
		List<Entry> page = page(all, start - 1, number(q, "results", 10));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ResultSet totalResultsAvailable=\"")
				.append(all.size()).append("\" totalResultsReturned=\"").append(page.size())
				.append("\" firstResultPosition=\"").append(start).append("\">\n");
		for (Entry entry : page) {
			int[] t = thumbnailSize(entry);
			xml.append("<Result><Title>").append(entry.name).append("</Title><Summary>").append(String.join(" ", entry.tags))
					.append("</Summary><Url>").append(IMAGES).append("/image/").append(entry.name).append(".jpg</Url><ClickUrl>")
					.append(IMAGES).append("/image/").append(entry.name).append(".jpg</ClickUrl><RefererUrl>").append(IMAGES)
					.append("/</RefererUrl><FileFormat>jpeg</FileFormat><Height>").append(entry.height).append("</Height><Width>")
					.append(entry.width).append("</Width><Thumbnail><Url>").append(IMAGES).append("/thumbnail/").append(entry.name)
					.append(".jpg</Url><Height>").append(t[1]).append("</Height><Width>").append(t[0])
					.append("</Width></Thumbnail></Result>\n");
		}
		xml.append("</ResultSet>\n");
		send(e, 200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void google(HttpExchange e) throws IOException {
		Map<String, String> q = query(e);
		// Each JSON result carries only title, url, unescapedUrl and tbUrl, and responseStatus is
		// always 200. The public Google AJAX image search also returned image and thumbnail sizes
		// for each result and a cursor object for paging.
		List<Entry> page = page(search(q.getOrDefault("q", ""), "off".equals(q.get("safe"))), number(q, "start", 0), number(q, "rsz", 4));
		StringBuilder json = new StringBuilder("{\"responseStatus\":200,\"responseDetails\":null,\"responseData\":{\"results\":[");
		for (Entry entry : page) {
			String url = IMAGES + "/image/" + entry.name + ".jpg";
			if (json.charAt(json.length() - 1) == '}') json.append(',');
			json.append("{\"title\":\"").append(entry.name).append("\",\"url\":\"").append(url.replace(":", "%3A").replace("/", "%2F"))
					.append("\",\"unescapedUrl\":\"").append(url).append("\",\"tbUrl\":\"").append(IMAGES).append("/thumbnail/")
					.append(entry.name).append(".jpg\"}");
		}
		json.append("]}}");
		send(e, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void image(HttpExchange e, boolean thumbnail) throws IOException {
		String file = e.getRequestURI().getPath().replaceFirst(".*/", "");
		for (Entry entry : catalogue) {
			if (file.equals(entry.name + ".jpg")) {
				int[] size = thumbnail ? thumbnailSize(entry) : new int[] { entry.width, entry.height };
				BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(entry.colour);
				g.fillRect(0, 0, size[0], size[1]);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "jpeg", out);
				send(e, 200, "image/jpeg", out.toByteArray());
				return;
			}
		}
		send(e, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange e, int status, String type, byte[] body) throws IOException {
		e.getResponseHeaders().set("Content-Type", type);
		e.sendResponseHeaders(status, body.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(body);
		}
	}
}
