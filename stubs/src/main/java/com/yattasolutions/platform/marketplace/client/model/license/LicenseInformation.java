/*
 * Stand-in for the maker's marketplace client, which no registry serves: only the members
 * the licensing client and its preference pages call.
 */
package com.yattasolutions.platform.marketplace.client.model.license;

import java.io.Serializable;
import java.time.Instant;

/**
 * What the marketplace knows of the license an account holds for a solution. The stand-in's marketplace issues
 * licenses to accounts only: none is cancelled, issued by another, or an academic one awaiting confirmation.
 */
public class LicenseInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String solutionName;
	private final LicenseKind licenseKind;
	private final LicensePattern licensePattern;
	private final String licenseDurationText;
	private final String endDate;
	private final boolean unlicensed;

	/**
	 * @param endDate an ISO-8601 instant, or <code>null</code> for none
	 */
	public LicenseInformation(String solutionName, LicenseKind licenseKind, LicensePattern licensePattern,
			String licenseDurationText, String endDate, boolean unlicensed) {
		this.solutionName = solutionName;
		this.licenseKind = licenseKind;
		this.licensePattern = licensePattern;
		this.licenseDurationText = licenseDurationText;
		this.endDate = endDate;
		this.unlicensed = unlicensed;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getVendorName() {
		return "Example Vendor Company";
	}

	public LicenseKind getLicenseKind() {
		return licenseKind;
	}

	public LicensePattern getLicensePattern() {
		return licensePattern;
	}

	public String getLicsenseDurationText() {
		return licenseDurationText;
	}

	/**
	 * @return an ISO-8601 instant, or <code>null</code>
	 */
	public String getEndDate() {
		return endDate;
	}

	public boolean isUnlicensed() {
		return unlicensed;
	}

	public boolean isExpired() {
		return endDate != null && Instant.parse(endDate).isBefore(Instant.now());
	}

	public boolean isCanceled() {
		return false;
	}

	public boolean isLicenseRequestConfirmed() {
		return false;
	}

	public String getIssuedBy() {
		return null;
	}

	public String getAccountMail() {
		return null;
	}

	public String getUrlToConfigureSubscriptionDetails() {
		return "https://marketplace.vendor.example/subscriptions";
	}
}
