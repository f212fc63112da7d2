/*
 * Stand-in for the maker's marketplace client, which no registry serves: only the members
 * the licensing client and its preference pages call.
 */
package com.yattasolutions.platform.marketplace.client;

import java.util.logging.Logger;

/**
 * Opens pages in the system's browser; there is none here, so the page is only logged.
 */
public final class ExternalBrowser {

	private static final Logger LOGGER = Logger.getLogger(ExternalBrowser.class.getName());

	private ExternalBrowser() {
	}

	public static void open(String url) {
		LOGGER.info("Would open in the browser: " + url);
	}
}
