/*
 * Stand-in for the maker's marketplace client, which no registry serves: only the members
 * the licensing client and its preference pages call.
 */
package com.yattasolutions.platform.marketplace.client.communication;

import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the licensing server: its parameters, sent through the {@link HttpRequestContext}.
 *
 * @param <T> the request's own type, returned by the fluent setters
 */
abstract class ServerRequest<T extends ServerRequest<T>> {

	private final HttpRequestContext context;
	private final String path;
	private final Map<String, Object> parameters = new LinkedHashMap<>();

	ServerRequest(HttpRequestContext context, String path) {
		this.context = context;
		this.path = path;
	}

	@SuppressWarnings("unchecked")
	final T with(String name, Object value) {
		parameters.put(name, value);
		return (T) this;
	}

	public T setSolutionFeatureId(String solutionFeatureId) {
		return with("solutionFeatureId", solutionFeatureId);
	}

	public T setVersion(String version) {
		return with("version", version);
	}

	/**
	 * @return the trimmed body of the server's answer
	 */
	final String send() throws IOException {
		return context.send(path, parameters).trim();
	}
}
