/*
 * Stand-in for the maker's launcher library, which no registry serves: only the members
 * the licensing client calls.
 */
package de.ixveza.eclipse.launcher.utils.date;

import java.text.DateFormat;

/**
 * How long a formatted date is.
 */
public enum DateWidth {
	LONG(DateFormat.LONG);

	final int style;

	DateWidth(int style) {
		this.style = style;
	}
}
