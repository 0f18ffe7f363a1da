/*
 * Stand-in for the stream server, which can't be had here. It serves the files under DIR by URL
 * path (the query is ignored; 404 when missing), answers "Range: bytes=N-" with 206, and appends
 * each request (method, path and query, and a POST body) to DIR/requests.log.
 *
 * Run alone: java stubs/streamserver/StreamServer.java DIR PORT
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class StreamServer {
	public static final String LOG_FILE = "requests.log";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Stream server on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + args[0]);
	}

	/** Starts on 127.0.0.1; port 0 picks a free port. */
	public static HttpServer start(final File dir, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(dir, exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(File dir, HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
				+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())
				+ (body.length > 0 ? " " + new String(body, StandardCharsets.UTF_8) : "") + "\n";
		synchronized (StreamServer.class) {
			Files.write(new File(dir, LOG_FILE).toPath(), line.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		File file = new File(dir, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		int from = 0;
		int code = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
			if (from >= data.length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		exchange.sendResponseHeaders(code, data.length == from ? -1 : data.length - from);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data, from, data.length - from);
		}
	}
}
