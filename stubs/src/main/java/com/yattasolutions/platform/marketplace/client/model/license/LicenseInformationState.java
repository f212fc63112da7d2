/*
 * Stand-in for the maker's marketplace client, which no registry serves: only the members
 * the licensing client and its preference pages call.
 */
package com.yattasolutions.platform.marketplace.client.model.license;

/**
 * License information and where it came from.
 */
public class LicenseInformationState {

	private LicenseInformation licenseInformation;
	private FetchState fetchState;

	public LicenseInformationState(LicenseInformation licenseInformation, FetchState fetchState) {
		this.licenseInformation = licenseInformation;
		this.fetchState = fetchState;
	}

	public LicenseInformation getLicenseInformation() {
		return licenseInformation;
	}

	public void setLicenseInformation(LicenseInformation licenseInformation) {
		this.licenseInformation = licenseInformation;
	}

	public FetchState getFetchState() {
		return fetchState;
	}

	public void setFetchState(FetchState fetchState) {
		this.fetchState = fetchState;
	}
}
