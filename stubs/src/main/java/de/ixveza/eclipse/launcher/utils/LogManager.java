/*
 * Stand-in for the maker's launcher library, which no registry serves: only the members
 * the licensing client calls.
 */
package de.ixveza.eclipse.launcher.utils;

import java.util.logging.Logger;

/**
 * The launcher's logger.
 */
public final class LogManager {

	private static final Logger LOGGER = Logger.getLogger("de.ixveza.eclipse.launcher");

	private LogManager() {
	}

	public static Logger get() {
		return LOGGER;
	}
}
