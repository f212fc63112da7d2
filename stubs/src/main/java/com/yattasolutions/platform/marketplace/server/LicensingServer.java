/*
 * Stand-in for the maker's licensing server, which cannot be had: it refuses every request with 403,
 * so no license is ever granted. It listens on the loopback address only.
 */
package com.yattasolutions.platform.marketplace.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A licensing server that refuses every request.
 */
public final class LicensingServer implements AutoCloseable {

	private final HttpServer server;

	private LicensingServer(HttpServer server) {
		this.server = server;
	}

	/**
	 * Starts the server on the loopback address.
	 *
	 * @param port the port, 0 for any free one
	 */
	public static LicensingServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		server.start();
		return new LicensingServer(server);
	}

	/**
	 * @return the URL to set as the system property <code>de.ixveza.marketplace.url</code>
	 */
	public String getUrl() {
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getHostString() + ":" + address.getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
