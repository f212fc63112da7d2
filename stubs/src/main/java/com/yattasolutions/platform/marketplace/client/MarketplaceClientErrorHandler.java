/*
 * Stand-in for the maker's marketplace client, which no registry serves: only the members
 * the licensing client and its preference pages call.
 */
package com.yattasolutions.platform.marketplace.client;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports the marketplace client's errors.
 */
public final class MarketplaceClientErrorHandler {

	private static final Logger LOGGER = Logger.getLogger(MarketplaceClientErrorHandler.class.getName());

	private MarketplaceClientErrorHandler() {
	}

	public static void logError(String message, Throwable error) {
		LOGGER.log(Level.SEVERE, message, error);
	}

	public static void logError(Throwable error) {
		logError(error.getMessage(), error);
	}
}
