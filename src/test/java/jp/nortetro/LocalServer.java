package jp.nortetro;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The local server the network managers' tests post to. It answers "METHOD body" with 200, or 404 for
 * a path ending in "missing" and 500 for "broken"; "cut" promises 100 bytes more than it sends, then
 * drops the connection; "stall" answers only once the server stops. It keeps each body it gets.
 */
public final class LocalServer {
	public final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
	public final String base;
	private final CountDownLatch release = new CountDownLatch(1);
	private final HttpServer server;

	public LocalServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			bodies.add(form);
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("stall")) {
				try { release.await(); } catch (InterruptedException e) { }
			}
			int status = path.endsWith("missing") ? 404 : path.endsWith("broken") ? 500 : 200;
			byte[] body = (exchange.getRequestMethod() + " " + form).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, path.endsWith("cut") ? body.length + 100 : body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		release.countDown();
		server.stop(0);
	}
}
