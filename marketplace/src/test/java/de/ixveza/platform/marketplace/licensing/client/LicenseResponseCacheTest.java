/*
 * Checks the shared LicenseResponseCache. The started plug-in registers the cache itself as the
 * handler for the logged-in and logged-out account topics. The tests check how each account event
 * changes a cached entry, which entries a plain and a forced resetLicenses keep, and how a key
 * string is split. Entries are stored under the api key "key" with a null version.
 */
package de.ixveza.platform.marketplace.licensing.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse.Authorization;
import de.ixveza.platform.marketplace.licensing.client.LicenseResponse.Validity;
import de.ixveza.platform.marketplace.licensing.client.LicenseResponseCache.LicenseResponseKey;

import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

class LicenseResponseCacheTest {

	private static final String TOPIC = "de/ixveza/platform/marketplace/client/account/";

	/**
	 * get returns one shared cache, so entries outlive a test; each test uses feature ids of its
	 * own.
	 */
	private final LicenseResponseCache cache = LicenseResponseCache.get();

	/**
	 * Caches a not-authenticated answer with the given validity and returns the same object, so a
	 * test can check it later.
	 */
	private LicenseResponse cache(String featureId, Validity validity) {
		LicenseResponse response = new LicenseResponse(Authorization.NOT_AUTHENTICATED, validity, featureId, null, null);
		cache.setLicenseResponse("key", featureId, null, response);
		return response;
	}

	@Test
	void theStartedPluginHandsTheAccountEventsToTheCache(@TempDir Path storage) throws Exception {
		// The framework's storage goes in a JUnit temporary folder, which is removed after the
		// test.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
		framework.start();
		BundleContext context = framework.getBundleContext();
		new LicensingPlugin().start(context);
		EventHandler loggedIn = handler(context, "loggedIn");
		EventHandler loggedOut = handler(context, "loggedOut");
		// The handler service for both topics is the cache object itself.
		assertSame(cache, loggedIn);
		assertSame(cache, loggedOut);

		LicenseResponse response = cache("event", Validity.UNLICENSED);
		// The new email differs from the old one only in letter case, and the entry is kept.
		loggedOut.handleEvent(new Event(TOPIC + "loggedOut", Map.of("email", "a@example.org", "newEmail", "A@example.org")));
		assertTrue(cache.isCached("key", "event", null));
		// A login leaves the entry in place but marks the cached response object itself invalid.
		loggedIn.handleEvent(new Event(TOPIC + "loggedIn", Map.of("email", "a@example.org")));
		assertFalse(response.isValid());
		// A new email that is really another address drops the entry.
		loggedOut.handleEvent(new Event(TOPIC + "loggedOut", Map.of("email", "a@example.org", "newEmail", "b@example.org")));
		assertFalse(cache.isCached("key", "event", null));
		framework.stop();
		framework.waitForStop(10000);
	}

	private static EventHandler handler(BundleContext context, String event) throws Exception {
		ServiceReference<EventHandler> reference = context
				.getServiceReferences(EventHandler.class, "(event.topics=" + TOPIC + event + ")").iterator().next();
		return context.getService(reference);
	}

	@Test
	void resetKeepsUnknownFeaturesAndFreshRefusalsDropsOtherAnswersAndAllWhenForced() {
		cache("unknown", Validity.UNKNOWN_FEATURE);
		cache("refused", Validity.UNAUTHORIZED_REQUEST);
		cache("wrongIp", Validity.WRONG_IP_RANGE);
		for (String featureId : new String[] { "unknown", "refused", "wrongIp" }) {
			// These calls are not forced, and the outcome depends on each entry's validity.
			cache.resetLicenses("key", featureId, null);
		}
		// Freshly cached UNKNOWN_FEATURE and UNAUTHORIZED_REQUEST answers survive, while the
		// WRONG_IP_RANGE answer is removed.
		assertTrue(cache.isCached("key", "unknown", null));
		assertTrue(cache.isCached("key", "refused", null));
		assertFalse(cache.isCached("key", "wrongIp", null));

		// With true as the fourth argument, even the kept unknown-feature entry is removed.
		cache.resetLicenses("key", "unknown", null, true);
		assertFalse(cache.isCached("key", "unknown", null));
	}

	@Test
	void aKeyIsReadFromTwoOrThreePartsOnly() {
		// Parts are split at semicolons; with two parts the version is null, and one part or four
		// parts throw IllegalArgumentException.
		assertEquals(new LicenseResponseKey("key", "feature", null), LicenseResponseKey.fromString("key;feature"));
		assertEquals(new LicenseResponseKey("key", "feature", "1.0.0"), LicenseResponseKey.fromString("key;feature;1.0.0"));
		assertThrows(IllegalArgumentException.class, () -> LicenseResponseKey.fromString("key"));
		assertThrows(IllegalArgumentException.class, () -> LicenseResponseKey.fromString("key;feature;1.0.0;more"));
	}
}
