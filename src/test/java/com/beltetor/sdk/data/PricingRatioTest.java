/*
 * Checks PricingRatio's validation. Its setters accept only a known two-letter upper-case country
 * code and a ratio from 0 to 1 inclusive, and throw IllegalStateException otherwise. Java
 * serialization refuses both to write an unset ratio and to read back an out-of-range one.
 */
package com.beltetor.sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class PricingRatioTest {
	@Test
	public void onlyAKnownUpperCaseCountryCodeAndARatioFromZeroToOneAreAccepted() {
		PricingRatio ratio = new PricingRatio();
		// Each code breaks a different rule: lower case, empty, null, unknown, and three letters.
		for (String code : new String[] { "us", "", null, "XX", "USA" })
			assertThrows(IllegalStateException.class, () -> ratio.setTwoLetterIsoCountryCode(code));
		ratio.setTwoLetterIsoCountryCode("US");
		for (Float value : new Float[] { 1.5f, -0.1f, null })
			assertThrows(IllegalStateException.class, () -> ratio.setPricingRatio(value));
		ratio.setPricingRatio(0f);
		ratio.setPricingRatio(1f);
		assertEquals("US", ratio.getTwoLetterIsoCountryCode());
		assertEquals(1f, ratio.getPricingRatio(), 0f);
	}

	byte[] serialize(PricingRatio ratio) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(ratio);
		}
		return bytes.toByteArray();
	}

	PricingRatio read(byte[] bytes) throws Exception {
		return (PricingRatio) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
	}

	@Test
	public void aRatioSurvivesSerializationAndAnUnsetOrOutOfRangeOneIsRefused() throws Exception {
		PricingRatio ratio = new PricingRatio();
		assertThrows(IllegalStateException.class, () -> serialize(ratio));
		ratio.setTwoLetterIsoCountryCode("DE");
		ratio.setPricingRatio(0.5f);
		byte[] bytes = serialize(ratio);
		PricingRatio copy = read(bytes);
		assertEquals("DE", copy.getTwoLetterIsoCountryCode());
		assertEquals(0.5f, copy.getPricingRatio(), 0f);

		// ObjectOutputStream writes floats as big-endian IEEE 754 bytes, so the 0.5f ratio appears
		// as 3F 00 00 00. Setting the second byte to C0 turns that into 1.5f, above the allowed
		// range, and reading the stream must then throw.
		for (int i = 0; i + 3 < bytes.length; i++)
			if (bytes[i] == 0x3F && bytes[i + 1] == 0 && bytes[i + 2] == 0 && bytes[i + 3] == 0)
				bytes[i + 1] = (byte) 0xC0;
		assertThrows(IllegalStateException.class, () -> read(bytes));
	}
}
