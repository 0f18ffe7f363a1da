/*
 * isEmpty treats null and a zero-length string alike; encodeURL form-encodes as UTF-8, so a space
 * becomes "+", and null gives an empty string.
 */
package io.dcloud.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PdrUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** UTF-8编码，null 编码为 "" */
	public static String encodeURL(String str) {
		if (str == null) {
			return "";
		}
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}
}
