/*
 * Stand-in for the maker's marketplace client, which no registry serves: only the members
 * the licensing client and its preference pages call.
 */
package com.yattasolutions.platform.marketplace.client.rest;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

/**
 * Reaches the licensing server at the URL of the system property {@value #MARKETPLACE_URL_PROPERTY}.
 */
public class ApplicationInterfaceImplementation implements ApplicationInterface {

	public static final String MARKETPLACE_URL_PROPERTY = "de.ixveza.marketplace.url";

	@Override
	public HttpRequestContext getRequestContext() {
		return new HttpRequestContext(System.getProperty(MARKETPLACE_URL_PROPERTY, "https://marketplace.vendor.example"));
	}
}
