/*
 * Stand-in for the maker's launcher library, which no registry serves: only the members
 * the licensing client calls.
 */
package de.ixveza.eclipse.launcher;

import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

/**
 * The application's access to the marketplace services.
 */
public interface ApplicationInterface {

	/**
	 * @return the context through which requests reach the licensing server
	 */
	HttpRequestContext getRequestContext();
}
