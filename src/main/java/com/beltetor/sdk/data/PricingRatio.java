/*
 * Holds one country's pricing ratio and enforces its rules: each setter rejects bad input with
 * IllegalStateException, and Java serialization uses custom writeObject and readObject that check
 * the same rules. Writing validates first, then emits the ratio and the code; reading restores
 * them in that order and validates afterward.
 */
package com.beltetor.sdk.data;

import com.beltetor.sdk.utilities.StringUtility;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Pricing ratio for a country.
 */
public class PricingRatio implements Serializable {
	private static final long serialVersionUID = 4741887809275357499L;
	/**
	 * Codes come from Locale.getISOCountries(); contains is an exact, case-sensitive match, so
	 * "US" passes and "us" throws.
	 */
	private static final List _ISOCountryCodes = Collections.unmodifiableList(Arrays.asList(Locale.getISOCountries()));

	private String _twoLetterIsoCountryCode = null;
	private Float _pricingRatio = null;

	/**
	 * String containing the two letter ISO country code
	 */
	public String getTwoLetterIsoCountryCode() {
		return _twoLetterIsoCountryCode;
	}

	public void setTwoLetterIsoCountryCode(String twoLetterIsoCountryCode) {
		if ((StringUtility.isNullOrEmpty(twoLetterIsoCountryCode)) || (!_ISOCountryCodes.contains(twoLetterIsoCountryCode))) {
			throw new IllegalStateException("'twoLetterIsoCountryCode' must be a valid two letter ISO country code");
		}

		_twoLetterIsoCountryCode = twoLetterIsoCountryCode;
	}

	/**
	 * Float representing the pricing ratio, between 0 and 1 inclusive.
	 */
	public Float getPricingRatio() {
		return _pricingRatio;
	}

	public void setPricingRatio(Float pricingRatio) {
		// Both bounds are inclusive: 0 and 1 are accepted, while 1.5 or -0.1 throws.
		if ((pricingRatio == null) || (pricingRatio < 0) || (pricingRatio > 1)) {
			throw new IllegalStateException("'pricingRatio' can not be NULL, less than 0, or greater than 1");
		}

		_pricingRatio = pricingRatio;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Validating first means an object with either field unset throws here instead of failing
		// when writeFloat unboxes a null ratio.
		validateObjectState();

		out.writeFloat(_pricingRatio);
		out.writeUTF(_twoLetterIsoCountryCode);
	}

	private void readObject(ObjectInputStream in) throws IOException {
		// Reads must follow the write order, float then UTF string, or each field gets the other's
		// bytes.
		_pricingRatio = in.readFloat();
		_twoLetterIsoCountryCode = in.readUTF();

		// Rechecks after reading so stream data cannot yield an object the setters would refuse.
		validateObjectState();
	}

	private void validateObjectState() {
		if ((_pricingRatio == null) || (_pricingRatio < 0) || (_pricingRatio > 1)) {
			throw new IllegalStateException("'pricingRatio' can not be NULL, less than 0, or greater than 1");
		}

		if ((StringUtility.isNullOrEmpty(_twoLetterIsoCountryCode)) || (!_ISOCountryCodes.contains(_twoLetterIsoCountryCode))) {
			throw new IllegalStateException("'twoLetterIsoCountryCode' must be a valid two letter ISO country code");
		}
	}
}
