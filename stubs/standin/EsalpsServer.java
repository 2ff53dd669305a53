// Stand-in for the ESALPS web server, which computes the applet's XML documents
// from request parameters. This one serves the files of one folder over HTTP on
// the loopback address (127.0.0.1). A request "name?query" is answered from the
// file named "name?query" when there is one, else from "name"; 404 when neither
// is there. Files are flat in the folder: only the last path segment counts.
// Every request reads the file again (the files change between polls).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EsalpsServer {

	private final File folder;
	private final HttpServer server;
	private final ExecutorService executor;

	private EsalpsServer(File folder, HttpServer server, ExecutorService executor) {
		this.folder = folder;
		this.server = server;
		this.executor = executor;
	}

	/**
	 * Starts serving folder on 127.0.0.1:port (0 = any free port).
	 */
	public static EsalpsServer start(File folder, int port) throws IOException {
		if (!folder.isDirectory()) {
			throw new IOException("Not a folder: " + folder);
		}
		HttpServer httpServer = HttpServer.create(
			new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "esalps-server");
				t.setDaemon(true);
				return t;
			}
		});
		final EsalpsServer esalpsServer = new EsalpsServer(folder, httpServer, executor);
		httpServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				esalpsServer.answer(exchange);
			}
		});
		httpServer.setExecutor(executor);
		httpServer.start();
		return esalpsServer;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * @return "http://127.0.0.1:PORT/", the folder's URL.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void answer(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);

			File file = null;
			boolean get = method.equals("GET") || method.equals("HEAD");
			if (get && query != null) {
				file = findFile(name + "?" + query);
			}
			if (get && file == null) {
				file = findFile(name);
			}

			int status;
			byte[] body;
			if (!get) {
				status = 405;
				body = "405 Method Not Allowed\n".getBytes("US-ASCII");
				exchange.getResponseHeaders().set("Allow", "GET, HEAD");
			} else if (file == null) {
				status = 404;
				body = ("404 Not Found: " + exchange.getRequestURI() + "\n").getBytes("US-ASCII");
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
			} else {
				status = 200;
				body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
			}
			System.out.println("server: " + method + " " + exchange.getRequestURI() + " -> "
				+ status + (file == null ? "" : " " + file.getName()));

			if (method.equals("HEAD")) {
				exchange.sendResponseHeaders(status, -1);
			} else {
				exchange.sendResponseHeaders(status, body.length);
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
		} finally {
			exchange.close();
		}
	}

	// the file of that name right in the folder, or null
	private File findFile(String name) {
		if (name.length() == 0 || name.equals(".") || name.equals("..")
				|| name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
			return null;
		}
		File file = new File(folder, name);
		return file.isFile() ? file : null;
	}

	private static String contentType(String fileName) {
		String lower = fileName.toLowerCase();
		int query = lower.indexOf('?');
		if (query >= 0) {
			lower = lower.substring(0, query);
		}
		if (lower.endsWith(".html") || lower.endsWith(".htm")) {
			return "text/html";
		} else if (lower.endsWith(".gif")) {
			return "image/gif";
		} else if (lower.endsWith(".png")) {
			return "image/png";
		} else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (lower.endsWith(".txt")) {
			return "text/plain";
		}
		// .xml and the server's .cgi documents
		return "text/xml";
	}

	/**
	 * Usage: EsalpsServer folder [port]   (port 0 or none: any free port)
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: standin.EsalpsServer folder [port]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		EsalpsServer esalpsServer = start(new File(args[0]), port);
		System.out.println("Serving " + new File(args[0]).getAbsolutePath() + " on " + esalpsServer.getUrl());
	}
}
