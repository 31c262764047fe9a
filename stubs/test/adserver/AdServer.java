// Stand-in for the SDK's ad server (sdk.adservice.example), which can't be had here. It serves a folder
// on 127.0.0.1; the SDK's fixed addresses reach it through the JVM's http.proxyHost / http.proxyPort.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A small ad server: /update_js/updatejs.php answers {"version", "url"} of the control-page zip
 * client.zip in the folder (its version is its modification time in seconds); any other path is
 * the folder's file of that name, or 404.
 */
public final class AdServer implements AutoCloseable {
	private final HttpServer server;

	public AdServer(final File folder) throws IOException {
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			if (path.equals("/update_js/updatejs.php")) {
				final File zip = new File(folder, "client.zip");
				if (!zip.exists()) {
					send(exchange, 404, new byte[0]);
					return;
				}
				final String host = exchange.getRequestHeaders().getFirst("Host");
				final String json = "{\"version\":\"" + zip.lastModified() / 1000 + "\",\"url\":\"http://"
						+ host + "/client.zip\"}";
				send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
				return;
			}
			final File file = new File(folder, path);
			if (file.isFile()) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, new byte[0]);
			}
		});
		this.server.start();
	}

	public int getPort() {
		return this.server.getAddress().getPort();
	}

	private static void send(final HttpExchange exchange, final int status, final byte[] body)
			throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		this.server.stop(0);
	}
}
