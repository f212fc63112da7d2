/*
 * Stand-in for the maker's launcher library, which no registry serves: only the members
 * the licensing client calls.
 */
package de.ixveza.eclipse.launcher.communication;

/**
 * The server answered 404: it does not know what was asked for.
 */
public class NotFoundException extends HttpException {

	private static final long serialVersionUID = 1L;

	public NotFoundException(String url) {
		super(404, url);
	}
}
