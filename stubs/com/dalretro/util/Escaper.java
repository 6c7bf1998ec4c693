package com.dalretro.util;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Replacement for the web SDK's escaper: makes any text safe inside a quoted JavaScript string
 * that is loaded as a javascript: URL.
 */
public class Escaper {
	/**
	 * Quotes, backslashes, line breaks and other control characters are escaped for JavaScript,
	 * and '%' too, since the WebView decodes a javascript: URL before running it.
	 */
	public static String escape(String text) {
		return StringEscapeUtils.escapeEcmaScript(text).replace("%", "\\u0025");
	}
}
