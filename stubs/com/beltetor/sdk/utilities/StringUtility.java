package com.beltetor.sdk.utilities;

import org.apache.commons.lang3.StringUtils;

/**
 * Replacement for the pricing SDK's string helpers.
 */
public class StringUtility {
	public static boolean isNullOrEmpty(String value) {
		return StringUtils.isEmpty(value);
	}
}
