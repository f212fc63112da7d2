package de.ixveza.platform.marketplace.licensing.client;

/**
 * A listener that gets notified whenever a license has been returned to the
 * license server.
 */
public interface ReturnLicenseListener {

	/**
	 * Called whenever the license has been returned to the license server. The LicenseResponse parameter is
	 * the license that has been returned. The boolean parameter contains the result: true means the license has
	 * been returned, false means the license was not correctly returned.
	 * 
	 * @param returnedLicense the returned license
	 * @param result          whether returning the license succeeded
	 */
	public void licenseReturned(final LicenseResponse returnedLicense, final boolean result);
}
