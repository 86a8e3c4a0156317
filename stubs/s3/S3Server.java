/*
 * Stand-in for the S3 server that S3Manager uploads to: a small working replacement on this
 * machine. It accepts PUT /<bucket>/<key>, stores the body under DIR/<bucket>/<key> and its
 * x-amz-meta-* headers beside it in <key>.meta, and answers 200.
 *
 * Run: java stubs/s3/S3Server.java PORT DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class S3Server {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path root = Paths.get(args[1]).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> handle(exchange, root));
		server.start();
		System.out.println("S3 stand-in on port " + port + ", storing under " + root);
	}

	private static void handle(HttpExchange exchange, Path root) throws IOException {
		Path target = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		int status = 200;
		if (!exchange.getRequestMethod().equals("PUT")) {
			status = 405;
		} else {
			Files.createDirectories(target.getParent());
			try (InputStream body = exchange.getRequestBody()) {
				Files.copy(body, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			StringBuilder meta = new StringBuilder();
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				if (header.getKey().toLowerCase().startsWith("x-amz-meta-")) {
					meta.append(header.getKey().toLowerCase()).append(": ").append(header.getValue().get(0)).append('\n');
				}
			}
			Files.writeString(target.resolveSibling(target.getFileName() + ".meta"), meta);
			System.out.println("Stored " + root.relativize(target) + " (" + Files.size(target) + " bytes)");
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
