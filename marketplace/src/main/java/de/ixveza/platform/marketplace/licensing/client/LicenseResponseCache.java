package de.ixveza.platform.marketplace.licensing.client;

import de.ixveza.eclipse.launcher.utils.LogManager;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * The single cache of license responses, keyed by vendor key, feature id and version. On creation
 * it is filled from the offline licenses stored in the user preferences. It reacts to account
 * login and logout events.
 */
public class LicenseResponseCache implements EventHandler {

	private final Map<LicenseResponseKey, LicenseResponse> licenseResponse = new ConcurrentHashMap<LicenseResponseKey, LicenseResponse>(2);

	/**
	 * Holder class for lazy loading of {@link LicenseResponseCache}
	 */
	private static class LazyLicenseResponseCacheHolder {
		/**
		 * Created on the first call to get(); the JVM initialises the holder class only once, even
		 * when several threads call get(). Creating it reads the preferences and calls
		 * LicensingClient.get().
		 */
		private static final LicenseResponseCache instance = new LicenseResponseCache();
	}

	/**
	 * Private constructor.
	 */
	private LicenseResponseCache() {
		restoreInitialResponses();
	}

	private void restoreInitialResponses() {
		final Preferences root = Preferences.userRoot();

		try {
			// Existence is checked before node(), because node() creates a missing node.
			final boolean nodeExists = root.nodeExists("de/ixveza/marketplace/licenses");
			final Preferences licenseNode = root.node("de/ixveza/marketplace/licenses");

			if (!nodeExists || licenseNode == null) {
				LogManager.get().log(Level.FINER, "No marketplace license preference node found.");
				return;
			}

			final LicensingClient licensingClient = LicensingClient.get();

			// A key that cannot be parsed is logged and skipped. A key whose license cannot be
			// restored is left out of the cache.
			for (final String licenseKey : licenseNode.keys()) {
				try {
					final LicenseResponseKey responseKey = LicenseResponseKey.fromString(licenseKey);
					final String id = licenseNode.get(responseKey.toString(), null);
					final LicenseResponse offlineLicenseResponse = licensingClient.restoreOfflineLicense(responseKey, licenseNode, id);

					if (offlineLicenseResponse != null) {
						setLicenseResponse(responseKey, offlineLicenseResponse);
					}
				} catch (final IllegalArgumentException ex) {
					LogManager.get().log(Level.WARNING, String.format(
						"unable to restore license response from key '%s' stored in preferences", 
						licenseKey
					), ex);
				}
			}
		} catch (final BackingStoreException e) {
			LogManager.get().log(Level.SEVERE, "Failed to access system preferences", e);
		}
	}

	LicenseResponse getLicenseResponseFor(final String vendorKey, final String solutionFeatureId, final String version) {
		final LicenseResponseKey key = toKey(vendorKey, solutionFeatureId, version);
		final LicenseResponse response = this.licenseResponse.get(key);

		// A response whose local checkedOutUntil has passed is removed from the map and from the
		// preferences on read. A response without checkedOutUntil never expires here.
		if (response == null || !isLicenseResponseExpired(response)) {
			return response;
		}

		removeLicenseFromCache(vendorKey, solutionFeatureId, version);

		return null;
	}

	private final boolean isLicenseResponseExpired(final LicenseResponse response) {
		final Date checkedOutUntil = response.getLocalCheckedOutUntil();

		if (checkedOutUntil == null || !checkedOutUntil.before(new Date())) {
			return false;
		}
		return true;
	}

	/**
	 * Also evicts an expired response as a side effect of the lookup.
	 */
	boolean isCached(final String vendorKey, final String solutionFeatureId, final String version) {
		if (getLicenseResponseFor(vendorKey, solutionFeatureId, version) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the previous response for the key, or null. Only the map changes, not the stored
	 * preferences.
	 */
	LicenseResponse setLicenseResponse(final LicenseResponseKey key, final LicenseResponse licenseResponse) {
		return this.licenseResponse.put(key, licenseResponse);
	}

	LicenseResponse setLicenseResponse(final String vendorKey, final String solutionFeatureId, final String version, final LicenseResponse licResponse) {
		return this.licenseResponse.put(toKey(vendorKey, solutionFeatureId, version), licResponse);
	}

	/**
	 * Resets the license information. Internally calls
	 * <code>resetLicenses(vendorKey, solutionFeatureId, version, false)</code>.
	 *
	 * @param vendorKey            the vendorKey of the license
	 * @param solutionFeatureId    the featureId of the license
	 * @param version              the version of the license
	 */
	void resetLicenses(final String vendorKey, final String solutionFeatureId, final String version) {
		resetLicenses(vendorKey, solutionFeatureId, version, false);
	}

	/**
	 * Removes the cached license response, unless it is valid and either
	 * <code>LICENSED</code>, <code>UNKNOWN_FEATURE</code>, or a negative
	 * response for which {@link LicenseResponse#checkAge()} holds.
	 *
	 * @param vendorKey         the vendorKey of the license.
	 * @param solutionFeatureId the featureId of the license
	 * @param version           the version of the license
	 * @param resetIfUnlimited  true to always remove the cached response
	 */
	void resetLicenses(final String vendorKey, final String solutionFeatureId, final String version, final boolean resetIfUnlimited) {
		// This lookup may already have evicted an expired response, in which case nothing is left
		// to reset.
		final LicenseResponse res = getLicenseResponseFor(vendorKey, solutionFeatureId, version);

		if (res != null) {
			/*
			 * forced reset or invalid response: remove the license.
			 */
			if (resetIfUnlimited || !res.isValid()) {
				removeLicenseFromCache(vendorKey, solutionFeatureId, version);
			} else if (res.getValidity() != LicenseResponse.Validity.LICENSED) {
				// For these validities checkAge allows 15 s, so a negative answer is reused for at
				// most 15 s after its check-out. WAIT and WRONG_IP_RANGE fall through and are
				// removed.
				if ((res.getValidity() == LicenseResponse.Validity.EXPIRED ||
					res.getValidity() == LicenseResponse.Validity.LIMIT_EXCEEDED ||
					res.getValidity() == LicenseResponse.Validity.UNLICENSED ||
					res.getValidity() == LicenseResponse.Validity.UNLICENSED_VERSION ||
					res.getValidity() == LicenseResponse.Validity.UNAUTHORIZED_REQUEST ||
					res.getValidity() == LicenseResponse.Validity.INVALID_API_USAGE)
					&& res.checkAge()) {
					/*
					 * Negative responses are kept while checkAge() holds.
					 */
					return;
				}
				if (res.getValidity() == LicenseResponse.Validity.UNKNOWN_FEATURE) {
					/*
					 * Responses for unknown features are kept.
					 */
					return;
				}
				/*
				 * any other previous LicenseResponse.Validity:
				 */
				removeLicenseFromCache(vendorKey, solutionFeatureId, version);
			}
		}
	}

	private void removeLicenseFromCache(final String vendorKey, final String solutionFeatureId, final String version) {
		final LicenseResponseKey key = toKey(vendorKey, solutionFeatureId, version);
		final LicenseResponse removed = this.licenseResponse.remove(key);
		// The preference entry is removed only when the map held the key. A missing preference
		// node is logged as SEVERE.
		if (removed != null) {
			try {
				final Preferences lpref = getPreferencesNode();
				lpref.remove(key.toString());
			} catch (final BackingStoreException e) {
				LogManager.get().log(Level.SEVERE, "Failed to access system preferences", e);
			}
		}
	}

	private LicenseResponseKey toKey(final String vendorKey, final String solutionFeatureId, final String version) {
		return new LicenseResponseKey(vendorKey, solutionFeatureId, version);
	}

	@Override
	public void handleEvent(final Event event) {
		if ("de/ixveza/platform/marketplace/client/account/loggedIn".equals(event.getTopic())) {
			/*
			 * Invalidate every cached license that does not belong to the
			 * account just logged in.
			 */
			for (final LicenseResponse cachedLicenseResponse : this.licenseResponse.values()) {
				// A null email, or a cached response without a user id, leaves the response
				// invalidated. Responses are marked, not removed.
				final String userEmail = getStringPropertyFromEvent(event, "email");
				final String cachedUserEmail = cachedLicenseResponse.getUserId();
				if (userEmail != null && userEmail.equalsIgnoreCase(cachedUserEmail)) {
					continue;
				}

				cachedLicenseResponse.invalidate();
			}
		}

		if ("de/ixveza/platform/marketplace/client/account/loggedOut".equals(event.getTopic())) {
			final String oldEmail = getStringPropertyFromEvent(event, "email");
			final String newEmail = getStringPropertyFromEvent(event, "newEmail");
			// Licenses are returned before the stored offline licenses and the map are cleared.
			if (oldEmail == null || oldEmail.equalsIgnoreCase(newEmail)) {
				// no user was logged in before, or the account did not change
				return;
			}

			final LicensingClient lc = LicensingClient.get();
			if (lc != null) {
				lc.returnLicenses();
			}
			clearOfflineLicenses();
			this.licenseResponse.clear();
		}
	}

	/**
	 * Reads a property of the given event as a string.
	 *
	 * @param event the event to retrieve properties from (can be null)
	 * @param name  the property name
	 * @return the property, or null if no event was given or the property is
	 *         not contained
	 */
	private String getStringPropertyFromEvent(final Event event, final String name) {
		if (event == null) {
			return null;
		}

		final Object o = event.getProperty(name);
		if (o == null) {
			return null;
		}

		if (o instanceof String) {
			return (String) o;
		}

		return o.toString();
	}

	/**
	 * Removes the <code>Node</code> for the root path of offline licenses
	 * from the preferences store.
	 */
	private void clearOfflineLicenses() {
		try {
			final Preferences lpref = getPreferencesNode();
			// Removes the whole node with every stored license. Until the node exists again,
			// getPreferencesNode throws.
			lpref.removeNode();
		} catch (final BackingStoreException e) {
			LogManager.get().log(Level.SEVERE, "Failed to access system preferences", e);
		}
	}

	private Preferences getPreferencesNode() throws BackingStoreException {
		final Preferences root = Preferences.userRoot();

		// Checked before node(), because node() would create the node; a missing node is reported
		// as an exception instead.
		final boolean nodeExists = root.nodeExists("de/ixveza/marketplace/licenses");
		final Preferences lpref = root.node("de/ixveza/marketplace/licenses");
		if (nodeExists && lpref != null) {
			return lpref;
		}
		throw new BackingStoreException("No marketplace license preference node found.");
	}

	protected final Map<LicenseResponseKey, LicenseResponse> getLicenseResponses() {
		// A read-only view that still reflects later changes to the cache.
		return Collections.unmodifiableMap(this.licenseResponse);
	}

	public static LicenseResponseCache get() {
		return LazyLicenseResponseCacheHolder.instance;
	}

	public static class LicenseResponseKey {

		private static final String SEPARATOR = ";";

		private final String vendorKey;
		private final String solutionFeatureId;
		private final String version;

		/**
		 *
		 * @param serializedString must either match <i>"VENDORKEY;FEATUREID"</i>
		 *                         or <i>"VENDORKEY;FEATUREID;VERSION"</i>
		 * @throws IllegalArgumentException if the given string cannot be split
		 *                                  using the same separator used in
		 *                                  {@link #toString()} to get the Vendor Key,
		 *                                  Feature ID and (optionally) the version of this instance
		 */
		public static LicenseResponseKey fromString(final String serializedString) {
			// split drops trailing empty parts, so "v;f;" parses as the two-part key "v;f". "v" or
			// "v;f;1;x" throws.
			final String[] splitted = serializedString.split(SEPARATOR);
			if (splitted.length == 2) {
				return new LicenseResponseKey(splitted[0], splitted[1], null);
			} else if (splitted.length == 3) {
				return new LicenseResponseKey(splitted[0], splitted[1], splitted[2]);
			}
			throw new IllegalArgumentException("The provided serialized key is not valid.");
		}

		/**
		 *
		 * @param vendorKey           the vendor key of the feature for which a
		 *                            LicenseResponse shall be stored by this key
		 * @param solutionFeatureId           the feature id of the feature for
		 *                            which a LicenseResponse shall be stored by this key
		 * @param version             the version of the feature for which a
		 *                            LicenseResponse shall be stored by this key
		 */
		public LicenseResponseKey(final String vendorKey, final String solutionFeatureId, final String version) {
			super();
			this.vendorKey = vendorKey;
			this.solutionFeatureId = solutionFeatureId;
			this.version = version;
		}

		/**
		 * All three fields take part and nulls are allowed, so a key without a version differs
		 * from one with a version.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.solutionFeatureId == null) ? 0 : this.solutionFeatureId.hashCode());
			result = prime * result + ((this.vendorKey == null) ? 0 : this.vendorKey.hashCode());
			result = prime * result + ((this.version == null) ? 0 : this.version.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final LicenseResponseKey other = (LicenseResponseKey) obj;
			if (this.solutionFeatureId == null) {
				if (other.solutionFeatureId != null) {
					return false;
				}
			} else if (!this.solutionFeatureId.equals(other.solutionFeatureId)) {
				return false;
			}
			if (this.vendorKey == null) {
				if (other.vendorKey != null) {
					return false;
				}
			} else if (!this.vendorKey.equals(other.vendorKey)) {
				return false;
			}
			if (this.version == null) {
				if (other.version != null) {
					return false;
				}
			} else if (!this.version.equals(other.version)) {
				return false;
			}
			return true;
		}

		/**
		 * @return the Feature ID for which a LicenseResponse shall be stored by
		 *         this key
		 */
		String getSolutionFeatureId() {
			return this.solutionFeatureId;
		}

		/**
		 * @return the version of the feature for which a LicenseResponse shall
		 *         be stored by this key
		 */
		String getVersion() {
			return this.version;
		}

		/**
		 * @return the Vendor Key of the feature for which a LicenseResponse
		 *         shall be stored by this key
		 */
		String getVendorKey() {
			return this.vendorKey;
		}

		@Override
		public final String toString() {
			// This is the stored form used as the preference key. The version is left out when
			// null, and a null vendor key or feature id is written as "null", which parses back as
			// the text "null".
			final StringBuilder sb = new StringBuilder();
			sb.append(this.vendorKey);
			sb.append(SEPARATOR);
			sb.append(this.solutionFeatureId);
			if (this.version != null) {
				sb.append(SEPARATOR);
				sb.append(this.version);
			}
			return sb.toString();
		}
	}
}
