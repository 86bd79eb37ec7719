package net.torrario.avg.koisurudoll;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's server: a plain HTTP file server on this machine
 * over a folder (stubs/server/files), at the address that settings.txt names.
 */
public class StubServer {
	public static final int Port = 18080;
	private final HttpServer server;

	private StubServer(final File root, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(root, exchange.getRequestURI().getPath());
				boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
				byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
				exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	public static StubServer start(File root) throws IOException {
		return new StubServer(root, Port);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(new File(args.length > 0 ? args[0] : "stubs/server/files"));
		System.out.println("serving on port " + Port);
	}
}
