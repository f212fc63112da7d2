package de.ixveza.platform.marketplace.licensing.client;

/**
 * A listener that gets notified whenever the state of a license has changed.
 */
public interface LicenseStateListener {

	/**
	 * Called whenever the state of the license monitored by this listener has
	 * changed. The new state is given by the
	 * {@link LicenseResponse#getValidity() Validity} property of the given
	 * LicenseResponse object.
	 *
	 * @param licenseResponse the new state of the license this listener is
	 *                        attached to
	 */
	public void stateChanged(LicenseResponse licenseResponse);
}
