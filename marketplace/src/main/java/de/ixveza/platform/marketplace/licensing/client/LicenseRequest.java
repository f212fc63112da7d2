/*
 * Holds the parameters of a license query: feature id, normalized version, API key, checkout
 * duration, an optional secret with its type and a force-refresh flag. Feature id, version and API
 * key are fixed at construction, while the secret, the duration and the flag can be changed later.
 */
package de.ixveza.platform.marketplace.licensing.client;

import org.osgi.framework.Version;

public final class LicenseRequest {
    private final String version;
    private final String solutionFeatureId;
    private String licenseSecret;
    private SecretType licenseSecretType;
    private long checkoutDurationMinutes;
    private final String apiKey;
    private boolean forceRefresh;

    public LicenseRequest(String solutionFeatureId, String version, long checkoutDurationMinutes, String apiKey) {
        this.solutionFeatureId = solutionFeatureId;
        this.checkoutDurationMinutes = checkoutDurationMinutes;
        this.apiKey = apiKey;

        try {
            // Normalizes the version through the OSGi Version parser, so "1.2" is stored as
            // "1.2.0"; null stays null.
            this.version = version != null ? new Version(version).toString() : null;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Version parameter must be parseable by org.osgi.framework.Version");
        }

        // Checked after the fields are set, so a negative duration still fails construction.
        if (checkoutDurationMinutes < 0) {
            throw new IllegalArgumentException("checkoutDurationMinutes must be >= 0");
        }
    }

    /**
     * Stores the value as given, without the constructor's non-negative check.
     */
    public void setCheckoutDurationMinutes(long checkoutDurationMinutes) {
        this.checkoutDurationMinutes = checkoutDurationMinutes;
    }

    /**
     * Secret and its type are set together; both stay null until this is called.
     */
    public void setLicenseSecret(String licenseSecret, SecretType licenseSecretType) {
        this.licenseSecret = licenseSecret;
        this.licenseSecretType = licenseSecretType;
    }

    public String getVersion() {
        return version;
    }

    public String getSolutionFeatureId() {
        return solutionFeatureId;
    }

    public String getLicenseSecret() {
        return licenseSecret;
    }

    public SecretType getLicenseSecretType() {
        return licenseSecretType;
    }

    public long getCheckoutDurationMinutes() {
        return checkoutDurationMinutes;
    }

    public String getApiKey() {
        return apiKey;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public enum SecretType {
        TRIAL,
        FULL
    }
}
