/*
 * Stand-in for the maker's launcher library, which no registry serves: only the members
 * the licensing client calls.
 */
package de.ixveza.eclipse.launcher.communication;

import java.io.IOException;

/**
 * The server answered with an HTTP status that is not a success.
 */
public class HttpException extends IOException {

	private static final long serialVersionUID = 1L;

	public HttpException(int status, String url) {
		super(String.format("HTTP status %d from %s", status, url));
	}
}
