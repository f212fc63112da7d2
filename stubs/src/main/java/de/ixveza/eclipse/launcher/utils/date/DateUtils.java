/*
 * Stand-in for the maker's launcher library, which no registry serves: only the members
 * the licensing client calls.
 */
package de.ixveza.eclipse.launcher.utils.date;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats dates for the user.
 */
public final class DateUtils {

	private DateUtils() {
	}

	/**
	 * @return the date in the default locale, as long as the given width
	 */
	public static String format(Date date, DateWidth width) {
		return DateFormat.getDateInstance(width.style).format(date);
	}
}
