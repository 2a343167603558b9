// Stand-in for the maker's content servers (http://cdn.example/... and the other *.example hosts
// the app names), which can't be had. The app reaches it as its HTTP proxy (system properties
// http.proxyHost=127.0.0.1 and http.proxyPort), so its URLs stay as written and each request names
// its host and path. A request is answered by the handler set for its host and path, or for the
// longest leading part of them ("links.example/shorten", "cdn.example"), else by the file
// <folder>/<host>/<path>: http://cdn.example/volumes/2.jet is <folder>/cdn.example/volumes/2.jet.
// The build makes the folder target/server from stubs/server/files (see README).
// The dynamic calls have their handlers set here: the account server's sign-in (any password is
// accepted for an email) and sync (each account's items are kept and handed to its other
// devices), and the link shortener (each short path answers its long URL's redirect).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ContentServer implements HttpHandler {
	final HttpServer http;
	final File folder;
	final Map<String, HttpHandler> handlers = new ConcurrentHashMap<String, HttpHandler>();
	// each account's id, by email
	final Map<String, Integer> accounts = new HashMap<String, Integer>();
	// each account's synced items: the device that sent them, when, and what it sent
	final Map<String, List<String[]>> synced = new HashMap<String, List<String[]>>();
	long lastSync;
	// each short path's long URL
	final Map<String, String> links = new ConcurrentHashMap<String, String>();

	/**
	 * On 127.0.0.1; port 0 takes a free one.
	 */
	public ContentServer(File folder, int port) throws IOException {
		this.folder = folder;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		// each request on a thread of its own, so a slow answer holds up no other
		http.setExecutor(Executors.newCachedThreadPool());

		// POST email=...&password=... answers {"first": ..., "last": ..., "externalId": ...}
		handle("account.example/signin", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String email = params(read(exchange)).get("email");
				synchronized (accounts) {
					if (!accounts.containsKey(email))
						accounts.put(email, accounts.size() + 1);
					send(exchange, 200, "{\"first\": \"\", \"last\": \"\", \"externalId\": \"la-" + accounts.get(email) + "\"}");
				}
			}
		});

		// POST ?email=...&device=...&since=<time> with the device's new items as a JSON object
		// answers {"time": <now>, "items": [...]}: what the account's other devices sent after since
		handle("account.example/sync", new HttpHandler() {
			@Override
			public synchronized void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
				String device = query.get("device");
				long since = Long.parseLong(query.get("since"));
				if (!synced.containsKey(query.get("email")))
					synced.put(query.get("email"), new ArrayList<String[]>());
				List<String[]> items = synced.get(query.get("email"));

				StringBuilder answer = new StringBuilder();
				for (String[] item : items)
					if (!item[0].equals(device) && Long.parseLong(item[1]) > since)
						answer.append(answer.length() == 0 ? "" : ", ").append(item[2]);
				// each sync gets a time of its own
				lastSync = Math.max(System.currentTimeMillis(), lastSync + 1);
				items.add(new String[] {device, "" + lastSync, read(exchange)});
				send(exchange, 200, "{\"time\": " + lastSync + ", \"items\": [" + answer + "]}");
			}
		});

		// GET ?url=<long URL> answers the short URL as a line of text
		handle("links.example/shorten", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				synchronized (links) {
					String path = "" + (links.size() + 1);
					links.put(path, params(exchange.getRequestURI().getRawQuery()).get("url"));
					send(exchange, 200, "http://links.example/" + path + "\n");
				}
			}
		});

		handle("links.example", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String url = links.get(exchange.getRequestURI().getPath().substring(1));
				if (url != null)
					exchange.getResponseHeaders().set("Location", url);
				send(exchange, url == null ? 404 : 301, "");
			}
		});
	}

	/**
	 * Answers the requests for a host ("cdn.example") or a host and path ("links.example/shorten")
	 * with handler.
	 */
	public void handle(String hostAndPath, HttpHandler handler) {
		handlers.put(hostAndPath, handler);
	}

	/**
	 * Starts answering, and sends this program's HTTP through the server.
	 */
	public ContentServer start() {
		http.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(getPort()));
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String name = uri.getHost() + uri.getPath();
		String key = name;
		while (!handlers.containsKey(key) && key.lastIndexOf('/') > 0)
			key = key.substring(0, key.lastIndexOf('/'));

		if (handlers.containsKey(key))
			handlers.get(key).handle(exchange);
		else
			sendFile(exchange, new File(folder, name));
	}

	static String read(HttpExchange exchange) {
		Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		return body.hasNext() ? body.next() : "";
	}

	/**
	 * The names and values of a query or form: a=1&b=2.
	 */
	static Map<String, String> params(String text) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String param : text.split("&"))
			params.put(URLDecoder.decode(param.substring(0, param.indexOf('=')), "UTF-8"),
					URLDecoder.decode(param.substring(param.indexOf('=') + 1), "UTF-8"));
		return params;
	}

	static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (file.isFile()) {
			exchange.sendResponseHeaders(200, file.length());
			Files.copy(file.toPath(), exchange.getResponseBody());
		}
		else
			exchange.sendResponseHeaders(404, -1);
		exchange.close();
	}

	/**
	 * Serves folder (default target/server) on port (default 8080) until stopped.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File folder = new File(args.length > 1 ? args[1] : "target/server");
		ContentServer server = new ContentServer(folder, port).start();
		System.out.println("Content server on 127.0.0.1:" + server.getPort() + ", serving " + folder.getAbsolutePath()
				+ "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort());
	}
}
