/*
 * Formats with Locale.US so digits and separators look the same on every device locale.
 */
package io.dcloud.common.util;

import java.util.Locale;

public class StringUtil {

	public static String format(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}
}
