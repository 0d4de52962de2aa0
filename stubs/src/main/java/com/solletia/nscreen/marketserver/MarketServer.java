/*
 * Stand-in for the app market server (and its update server) that the phone app's market asks under
 * the *.example hosts. One small HTTP server on loopback: it computes every /application/... reply
 * from the catalog file catalog.json in its data folder (paging, category filter, search by key,
 * detail by package with related apps, ad list, update info) and serves every other path as a file
 * from that data folder. Files the catalog names (icons, screenshots, ad banners, category icons,
 * APKs) are generated into the data folder when missing. It also stands for the phone app's update
 * server: getAppInfo?Name=<package> answers with the newest package file of that name in update/
 * (version read from the file's manifest). The app reaches it through the JVM's
 * http.proxyHost/http.proxyPort (see useAsProxy()).
 * Start: new MarketServer(dataDir or null for the shipped catalog, port or 0).start(), or
 *   java -cp stubs/target/classes:ANDROID_ALL_JAR com.solletia.nscreen.marketserver.MarketServer PORT [DATA_DIR]
 */
package com.solletia.nscreen.marketserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class MarketServer implements HttpHandler {
	private final File dataDir;
	private final HttpServer server;
	private JSONObject catalog;

	/** dataDir null: a new temporary folder holding a copy of the shipped catalog */
	public MarketServer(File dataDir, int port) throws IOException {
		if (dataDir == null) {
			dataDir = Files.createTempDirectory("market").toFile();
			try (InputStream in = MarketServer.class.getResourceAsStream("/market/catalog.json")) {
				Files.write(new File(dataDir, "catalog.json").toPath(), in.readAllBytes());
			}
		}
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
	}

	public File getDataDir() {
		return dataDir;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Reads the catalog, generates the files it names that are missing, starts answering */
	public MarketServer start() throws Exception {
		reload();
		server.start();
		return this;
	}

	/** Routes the JVM's plain-http requests (the *.example hosts) to this server */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	/** Re-reads catalog.json (after a caller changed it) */
	public synchronized void reload() throws Exception {
		catalog = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "catalog.json").toPath()),
				StandardCharsets.UTF_8));
		JSONArray apps = catalog.getJSONArray("apps");
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			String pkg = app.getString("packageName");
			png("icon/" + pkg + ".png", 48, 48, pkg);
			for (int s = 1; s <= app.optInt("screenshots"); s++) {
				png("shot/" + pkg + "-" + s + ".png", 120, 200, pkg + s);
			}
			if (app.optBoolean("ad")) {
				png("ad/" + pkg + ".png", 320, 120, "ad" + pkg);
			}
			apk("apk/" + pkg + ".apk", pkg, app.getInt("versionCode"), app.optInt("size", 4096));
		}
		JSONArray categories = catalog.getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			png("category/" + categories.getJSONObject(i).getInt("id") + ".png", 48, 48, "c" + i);
		}
		JSONObject update = catalog.optJSONObject("update");
		if (update != null) {
			apk(update.getString("file"), update.getString("packageName"), update.getInt("versionCode"), 8192);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().replaceFirst("^//+", "/");
			String host = exchange.getRequestHeaders().getFirst("Host");
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if (path.startsWith("/application/")) {
				JSONObject reply = answer(path.substring("/application/".length()), query, "http://" + host + "/");
				send(exchange, reply == null ? 404 : 200, "application/json; charset=utf-8",
						String.valueOf(reply).getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(dataDir, path).getCanonicalFile();
				if (!file.isFile() || !file.getPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
					return;
				}
				if (file.getName().endsWith(".apk")) {
					exchange.getResponseHeaders().set("Content-Disposition",
							"attachment; filename=\"" + file.getName() + "\"");
				}
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private synchronized JSONObject answer(String api, Map<String, String> q, String base) throws Exception {
		JSONArray apps = catalog.getJSONArray("apps");
		JSONArray found = new JSONArray();
		switch (api) {
		case "getapp":
		case "getAllAppList":
			found = apps;
			break;
		case "getAppList":
		case "searchApp":
			String key = api.equals("searchApp") ? q.get("key") : q.get("category");
			for (int i = 0; key != null && i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);
				if (api.equals("searchApp") ? (app.getString("displayName") + " " + app.getString("packageName"))
						.toLowerCase(Locale.ROOT).contains(key.trim().toLowerCase(Locale.ROOT))
						: app.getString("category").equals(key)) {
					found.put(app);
				}
			}
			break;
		case "getAdRecommendAppList":
			JSONArray ads = new JSONArray();
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);
				if (app.optBoolean("ad")) {
					ads.put(new JSONObject().put("id", app.getString("id")).put("packageName", app.getString("packageName"))
							.put("displayName", app.getString("displayName"))
							.put("image", base + "ad/" + app.getString("packageName") + ".png"));
				}
			}
			return result(ads.length() > 0).put("apps", ads);
		case "getCategories":
			JSONArray categories = catalog.getJSONArray("categories"), list = new JSONArray();
			for (int i = 0; i < categories.length(); i++) {
				JSONObject c = categories.getJSONObject(i);
				int amount = 0;
				for (int a = 0; a < apps.length(); a++) {
					amount += apps.getJSONObject(a).getString("category").equals(c.getString("name")) ? 1 : 0;
				}
				list.put(new JSONObject().put("id", c.getInt("id")).put("categoryName", c.getString("name"))
						.put("icon", base + "category/" + c.getInt("id") + ".png")
						.put("categoryDesc", c.getString("desc")).put("appAmount", amount));
			}
			return result(list.length() > 0).put("categorys", list);
		case "getappdetailinfo1":
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);
				if (app.getString("packageName").equals(q.get("packageName"))) {
					return detail(app, apps, base);
				}
			}
			return result(false);
		case "getAppInfo": // the phone app's own update check
			JSONObject newest = null;
			File[] files = new File(dataDir, "update").listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				String[] manifest = manifest(files[i]);
				if (manifest != null && manifest[0].equals(q.get("Name"))
						&& (newest == null || newer(manifest[1], newest.getString("Edition")))) {
					newest = new JSONObject().put("Name", manifest[0]).put("Edition", manifest[1])
							.put("Package", base + "update/" + files[i].getName())
							.put("PackageSize", String.valueOf(files[i].length())).put("Platform", "Android");
				}
			}
			return newest == null ? new JSONObject().put("r", 0) : new JSONObject().put("r", 1).put("app", newest);
		case "getUpdateInfo":
			JSONObject update = catalog.optJSONObject("update");
			if (update == null) {
				return result(false);
			}
			return result(true).put("version", update.getString("version"))
					.put("versionCode", update.getInt("versionCode"))
					.put("updateMode", String.valueOf(update.getInt("updateMode")))
					.put("apkUrl", base + update.getString("file"));
		default:
			return null;
		}
		int size = Math.max(1, intOf(q.get("size"), 10));
		int pages = Math.max(1, (found.length() + size - 1) / size);
		int page = Math.max(1, intOf(q.get("page"), 1));
		JSONArray items = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(found.length(), page * size); i++) {
			items.put(item(found.getJSONObject(i), base));
		}
		return result(items.length() > 0).put("page", page).put("pages", String.valueOf(pages)).put("apps", items);
	}

	private JSONObject detail(JSONObject app, JSONArray apps, String base) throws Exception {
		JSONObject item = item(app, base);
		item.remove("categoryId");
		item.remove("categoryName");
		item.remove("isTop");
		JSONArray images = new JSONArray(), tags = new JSONArray(), related = new JSONArray();
		for (int s = 1; s <= app.optInt("screenshots"); s++) {
			images.put(base + "shot/" + app.getString("packageName") + "-" + s + ".png");
		}
		JSONArray given = app.optJSONArray("tags");
		for (int t = 0; given != null && t < given.length(); t++) {
			tags.put(given.getString(t));
		}
		item.put("images", images).put("Tag", tags).put("Platform", "android");
		for (int i = 0; i < apps.length(); i++) {
			JSONObject other = apps.getJSONObject(i);
			if (other != app && other.getString("category").equals(app.getString("category"))) {
				related.put(new JSONObject().put("id", other.getString("id"))
						.put("packageName", other.getString("packageName"))
						.put("displayName", other.getString("displayName"))
						.put("icon", base + "icon/" + other.getString("packageName") + ".png"));
			}
		}
		return result(true).put("page", 1).put("pages", 1).put("app", item).put("relatedApps", related);
	}

	/** one app as the list replies carry it; the size is the APK file's length */
	private JSONObject item(JSONObject app, String base) throws Exception {
		String pkg = app.getString("packageName");
		JSONObject category = null;
		JSONArray categories = catalog.getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			if (categories.getJSONObject(i).getString("name").equals(app.getString("category"))) {
				category = categories.getJSONObject(i);
			}
		}
		return new JSONObject().put("id", app.getString("id")).put("packageName", pkg)
				.put("displayName", app.getString("displayName")).put("icon", base + "icon/" + pkg + ".png")
				.put("description", app.optString("description")).put("releaseCompany", app.getString("company"))
				.put("releaseDate", String.valueOf(app.getLong("releaseDate")))
				.put("compatibility", app.optString("compatibility", "Android 2.2+"))
				.put("version", app.getString("version")).put("versionCode", String.valueOf(app.getInt("versionCode")))
				.put("packageSize", String.valueOf(new File(dataDir, "apk/" + pkg + ".apk").length()))
				.put("apkUrl", base + "apk/" + pkg + ".apk").put("updateTime", String.valueOf(app.getLong("releaseDate")))
				.put("categoryId", category == null ? "0" : String.valueOf(category.getInt("id")))
				.put("categoryName", app.getString("category")).put("isTop", String.valueOf(app.optInt("isTop")));
	}

	private static JSONObject result(boolean found) throws Exception {
		return new JSONObject().put("result", found ? 1 : 0).put("message", found ? "ok" : "nothing found");
	}

	/** true when version a (dotted numbers) is above b */
	private static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = intOf(i < x.length ? x[i] : "0", 0) - intOf(i < y.length ? y[i] : "0", 0);
			if (d != 0) {
				return d > 0;
			}
		}
		return false;
	}

	/** package and versionName from a package file's binary AndroidManifest.xml; null for other files */
	private static String[] manifest(File file) {
		try (ZipFile zip = new ZipFile(file)) {
			ByteBuffer b = ByteBuffer.wrap(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes())
					.order(ByteOrder.LITTLE_ENDIAN);
			String[] strings = new String[0];
			for (int at = 8; at < b.limit(); at += b.getInt(at + 4)) {
				if (b.getShort(at) == 0x0001) { // string pool
					strings = new String[b.getInt(at + 8)];
					boolean utf8 = (b.getInt(at + 16) & 0x100) != 0;
					for (int i = 0; i < strings.length; i++) {
						int s = at + b.getInt(at + 20) + b.getInt(at + b.getShort(at + 2) + 4 * i), n;
						if (utf8) {
							s += (b.get(s) & 0x80) != 0 ? 2 : 1; // length in characters
							n = (b.get(s) & 0x80) != 0 ? (b.get(s) & 0x7f) << 8 | b.get(++s) & 0xff : b.get(s);
							strings[i] = new String(b.array(), s + 1, n, StandardCharsets.UTF_8);
						} else {
							n = (b.getShort(s) & 0x8000) != 0 ? (b.getShort(s) & 0x7fff) << 16 | b.getShort(s += 2) & 0xffff
									: b.getShort(s);
							strings[i] = new String(b.array(), s + 2, 2 * n, StandardCharsets.UTF_16LE);
						}
					}
				} else if (b.getShort(at) == 0x0102) { // the first start tag: <manifest>
					Map<String, String> attributes = new HashMap<String, String>();
					for (int i = 0, a = at + 16 + b.getShort(at + 24); i < b.getShort(at + 28); i++, a += b.getShort(at + 26)) {
						attributes.put(strings[b.getInt(a + 4)], b.getInt(a + 8) < 0 ? null : strings[b.getInt(a + 8)]);
					}
					String pkg = attributes.get("package"), version = attributes.get("versionName");
					return pkg == null || version == null ? null : new String[] { pkg, version };
				}
			}
		} catch (Exception e) { // not a package file
		}
		return null;
	}

	private static int intOf(String value, int otherwise) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** a PNG of one colour taken from the seed */
	private void png(String name, int w, int h, String seed) throws IOException {
		File file = target(name);
		if (file == null) {
			return;
		}
		int rgb = seed.hashCode() & 0x7f7f7f | 0x404040;
		byte[] raw = new byte[(w * 3 + 1) * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int at = y * (w * 3 + 1) + 1 + x * 3;
				raw[at] = (byte) (rgb >> 16);
				raw[at + 1] = (byte) (rgb >> 8);
				raw[at + 2] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			idat.write(buffer, 0, deflater.deflate(buffer));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		header.write(int32(w));
		header.write(int32(h));
		header.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		Files.write(file.toPath(), out.toByteArray());
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] head = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(head);
		crc.update(data);
		out.write(int32(data.length));
		out.write(head);
		out.write(data);
		out.write(int32((int) crc.getValue()));
	}

	private static byte[] int32(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	/** a package file: a zip naming the package and version, padded to about size bytes */
	private void apk(String name, String pkg, int versionCode, int size) throws IOException {
		File file = target(name);
		if (file == null) {
			return;
		}
		byte[] filler = new byte[size];
		new Random(pkg.hashCode()).nextBytes(filler);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("package.txt"));
			zip.write(("package=" + pkg + "\nversionCode=" + versionCode + "\n").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("classes.dex"));
			zip.write(filler);
			zip.closeEntry();
		}
	}

	/** the data-folder file to generate, null when it exists already */
	private File target(String name) {
		File file = new File(dataDir, name);
		file.getParentFile().mkdirs();
		return file.exists() ? null : file;
	}

	public static void main(String[] args) throws Exception {
		MarketServer server = new MarketServer(args.length > 1 ? new File(args[1]) : null,
				args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
		System.out.println("market server on 127.0.0.1:" + server.getPort() + ", data " + server.getDataDir()
				+ "; point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort());
	}
}
