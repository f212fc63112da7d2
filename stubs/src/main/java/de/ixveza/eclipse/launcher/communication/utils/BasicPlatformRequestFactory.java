/*
 * Stand-in for the maker's launcher library, which no registry serves: only the members
 * the licensing client calls.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.ApplicationInterface;

/**
 * Base of the factories that create requests to the marketplace services.
 */
public class BasicPlatformRequestFactory {

	private final HttpRequestContext requestContext;

	public BasicPlatformRequestFactory(HttpRequestContext requestContext) {
		this.requestContext = requestContext;
	}

	public BasicPlatformRequestFactory(ApplicationInterface application) {
		this(application.getRequestContext());
	}

	public HttpRequestContext getRequestContext() {
		return requestContext;
	}
}
