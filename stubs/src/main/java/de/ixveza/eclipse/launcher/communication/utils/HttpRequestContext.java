/*
 * Stand-in for the maker's launcher library, which no registry serves: only the members
 * the licensing client calls.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.communication.HttpException;
import de.ixveza.eclipse.launcher.communication.NotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.util.Map;

/**
 * The licensing server's base URL, and the one place that sends a request to it and reads the answer.
 */
public class HttpRequestContext {

	private final String baseUrl;

	public HttpRequestContext(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Posts the given parameters (those that are not <code>null</code>) form-encoded to the given path below the base
	 * URL.
	 *
	 * @return the body of a 200 answer
	 * @throws AccessDeniedException for 401 and 403
	 * @throws NotFoundException     for 404
	 * @throws HttpException         for any other status
	 * @throws IOException           when the server cannot be reached, e.g. {@link java.net.ConnectException}
	 */
	public String send(String path, Map<String, Object> parameters) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
			if (parameter.getValue() != null) {
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8))
						.append('=').append(URLEncoder.encode(parameter.getValue().toString(), StandardCharsets.UTF_8));
			}
		}
		String url = baseUrl + "/" + path;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		switch (status) {
		case HttpURLConnection.HTTP_OK:
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		case HttpURLConnection.HTTP_UNAUTHORIZED:
		case HttpURLConnection.HTTP_FORBIDDEN:
			throw new AccessDeniedException(url, null, "HTTP status " + status);
		case HttpURLConnection.HTTP_NOT_FOUND:
			throw new NotFoundException(url);
		default:
			throw new HttpException(status, url);
		}
	}
}
