/*
 * Stand-in servers on 127.0.0.1, at the ports the app's URLs name (stubs/hosts maps their hosts here):
 *  - 5555: the game operator's server: login check, bridge login, orders, step stats, image upload,
 *    and the files under stubs/www (server list and its backup, list.json, update apk, voice files);
 *    5556 is the same server over https (key in stubs/operator.p12), the only one that takes the login
 *    check and the bridge login, which carry the user's session;
 *  - 8080 (http) and 8083 (https, key in stubs/collector.p12): the analytics collector;
 *  - 8090: the NGDID id service.
 * Each answers from what it was sent; the operator's server prints each step statistic it takes and the
 * collector each event. A path put in `unavailable` answers 503, so a run can take a
 * server down. Run alone with `java -cp target/classes standin.StandInServers`.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServers {

	public static final String DIR = System.getProperty("standin.dir", "stubs");
	static final String GAME = "http://game.example:5555";

	/** Paths that answer 503. */
	public static final Set<String> unavailable = Collections.synchronizedSet(new HashSet<String>());
	/** Events the collector took, each as "deviceId event-line". */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** Step stats the operator's server took, each as its form. */
	public static final List<Map<String, String>> steps = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	static final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	private static boolean started;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in servers on 127.0.0.1:5555, 5556, 8080, 8083, 8090");
	}

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		HttpServer game = HttpServer.create(new InetSocketAddress("127.0.0.1", 5555), 0);
		Handler gameHandler = new Handler() {
			String answer(HttpExchange ex, String path, Map<String, String> form) throws IOException {
				return game(ex, path, form);
			}
		};
		game.createContext("/", gameHandler);
		HttpsServer secureGame = HttpsServer.create(new InetSocketAddress("127.0.0.1", 5556), 0);
		secureGame.setHttpsConfigurator(new HttpsConfigurator(sslContext("operator.p12")));
		secureGame.createContext("/", gameHandler);
		HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		collector.createContext("/", collectorHandler());
		HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8083), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(sslContext("collector.p12")));
		secure.createContext("/", collectorHandler());
		HttpServer ids = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
		ids.createContext("/ngdid", new Handler() {
			String answer(HttpExchange ex, String path, Map<String, String> form) throws IOException {
				if (isEmpty(form.get("key")) || isEmpty(form.get("deviceId"))) {
					return send(ex, 403, "key and deviceId wanted");
				}
				String ngdid = UUID.nameUUIDFromBytes(("ngdid:" + form.get("deviceId")).getBytes("UTF-8")).toString();
				return send(ex, 200, "{\"ngdid\":\"" + ngdid + "\"}");
			}
		});
		for (HttpServer server : new HttpServer[] { game, secureGame, collector, secure, ids }) {
			server.start();
		}
		started = true;
	}

	static String game(HttpExchange ex, String path, Map<String, String> form) throws IOException {
		if ((path.equals("/cp/user/paylog/checkLoginP") || path.equals("/bridge/login")) && !(ex instanceof HttpsExchange)) {
			return send(ex, 403, "https wanted");
		} else if (path.equals("/cp/user/paylog/checkLoginP")) {
			boolean ok = !isEmpty(form.get("app")) && !isEmpty(form.get("sdk"))
					&& !isEmpty(form.get("uin")) && !isEmpty(form.get("sess"));
			return send(ex, 200, ok ? "SUCCESS" : "FAIL");
		} else if (path.equals("/bridge/login")) {
			if (isEmpty(form.get("serverId")) || isEmpty(form.get("uin")) || isEmpty(form.get("sess"))) {
				return send(ex, 200, "{\"code\":1,\"desc\":\"login params wanted\"}");
			}
			return send(ex, 200, "{\"code\":0,\"userId\":\"" + form.get("uin") + "\",\"serverId\":\""
					+ form.get("serverId") + "\",\"identityId\":\"" + form.get("serverId") + "_" + form.get("uin") + "\"}");
		} else if (path.equals("/order/create")) {
			try {
				if (Double.parseDouble(form.get("money")) > 0) {
					return send(ex, 200, "{\"code\":0,\"desc\":\"" + System.nanoTime() + "\"}");
				}
			} catch (RuntimeException e) {
				// falls through to the refusal
			}
			return send(ex, 200, "{\"code\":2,\"desc\":\"金额有误\"}");
		} else if (path.equals("/stat/step")) {
			if (isEmpty(form.get("step"))) {
				return send(ex, 400, "step wanted");
			}
			steps.add(form);
			System.out.println("operator <- step " + form.get("step") + " of " + form.get("uuid") + ", version " + form.get("version"));
			return send(ex, 200, "ok");
		} else if (path.equals("/upload/image")) {
			byte[] image;
			try {
				image = Base64.getDecoder().decode(form.get("image"));
			} catch (RuntimeException e) {
				image = new byte[0];
			}
			if (image.length == 0) {
				return send(ex, 400, "image wanted");
			}
			String name = "/images/" + UUID.randomUUID() + ".png";
			images.put(name, image);
			return send(ex, 200, GAME + name);
		}
		byte[] image = images.get(path);
		File file = new File(DIR + "/www" + path);
		if (image == null && (path.contains("..") || !file.isFile())) {
			return send(ex, 404, "not found");
		}
		byte[] body = image != null ? image : Files.readAllBytes(file.toPath());
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		return "";
	}

	static Handler collectorHandler() {
		return new Handler() {
			String answer(HttpExchange ex, String path, Map<String, String> form) throws IOException {
				String[] parts = path.split("/");
				if (!path.matches("/api/v2/devices/[^/]+/events") || !"POST".equals(ex.getRequestMethod())) {
					return send(ex, 404, "not found");
				}
				if (isEmpty(ex.getRequestHeaders().getFirst("X-dp-app-id"))
						|| isEmpty(ex.getRequestHeaders().getFirst("X-dp-api-token"))) {
					return send(ex, 401, "X-dp-app-id and X-dp-api-token wanted");
				}
				String body = new String(new GZIPInputStream(new java.io.ByteArrayInputStream(form.get("").getBytes("ISO-8859-1"))).readAllBytes(), "UTF-8");
				for (String event : body.split("```")) {
					events.add(parts[4] + " " + event);
					System.out.println("collector <- " + parts[4] + " " + event.substring(0, Math.min(160, event.length())));
				}
				return send(ex, 201, "");
			}
		};
	}

	static SSLContext sslContext(String keyStore) throws Exception {
		java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
		char[] password = "standin".toCharArray();
		InputStream in = new FileInputStream(DIR + "/" + keyStore);
		store.load(in, password);
		in.close();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	static String send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		return body;
	}

	/** Parses the query and form into one map (the raw body under ""), answers 503 for unavailable paths. */
	abstract static class Handler implements HttpHandler {
		abstract String answer(HttpExchange ex, String path, Map<String, String> form) throws IOException;

		@Override
		public void handle(HttpExchange ex) throws IOException {
			try {
				String path = ex.getRequestURI().getPath();
				if (unavailable.contains(path)) {
					send(ex, 503, "unavailable");
					return;
				}
				Map<String, String> form = new HashMap<String, String>();
				String body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
				form.put("", body);
				String query = ex.getRequestURI().getRawQuery();
				String fields = (query == null ? "" : query) + "&"
						+ ("application/x-www-form-urlencoded".equals(ex.getRequestHeaders().getFirst("Content-Type")) ? body : "");
				for (String pair : fields.split("&")) {
					int eq = pair.indexOf('=');
					try {
						if (eq > 0) {
							form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
						}
					} catch (RuntimeException e) {
						// not a form field (a gzipped body, say)
					}
				}
				answer(ex, path, form);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, String.valueOf(e));
			} finally {
				ex.close();
			}
		}
	}
}
