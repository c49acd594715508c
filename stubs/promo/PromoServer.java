/*
 * Stand-in for the cross-promotion ad server (promo-server.example), which can't be had here.
 * It answers cpp.php with the catalogue in stubs/catalogue.xml and download.php with OK,
 * and records the raw (still encoded) query of every request, so that a run can see what the game reported.
 * The game reaches it through the JVM's http.proxyHost and http.proxyPort settings.
 */
package promo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class PromoServer {

	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public PromoServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cpp.php", exchange -> answer(exchange,
				Files.readAllBytes(Paths.get("stubs/catalogue.xml"))));
		server.createContext("/download.php", exchange -> answer(exchange, "OK".getBytes()));
		server.start();
	}

	private void answer(HttpExchange exchange, byte[] body) throws IOException {
		requests.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery());
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The queries of the requests made to the given path, such as "/cpp.php". */
	public List<String> asked(String path) {
		return requests.stream().filter(r -> r.startsWith(path + "?"))
				.map(r -> r.substring(path.length() + 1)).collect(Collectors.toList());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
