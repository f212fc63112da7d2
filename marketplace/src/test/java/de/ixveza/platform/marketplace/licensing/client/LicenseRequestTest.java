/*
 * Checks that the LicenseRequest constructor throws IllegalArgumentException for a version that
 * does not parse and for a negative duration; the first call uses duration 0, so it fails on the
 * version alone.
 */
package de.ixveza.platform.marketplace.licensing.client;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LicenseRequestTest {

	@Test
	void anUnparsableVersionAndANegativeDurationAreRejected() {
		assertThrows(IllegalArgumentException.class, () -> new LicenseRequest("feature", "1.x.y", 0, "key"));
		assertThrows(IllegalArgumentException.class, () -> new LicenseRequest("feature", "1.0.0", -1, "key"));
	}
}
