/*
 * Stand-in for the maker's marketplace client, which no registry serves: only the members
 * the licensing client and its preference pages call.
 */
package com.yattasolutions.platform.marketplace.client.model.license;

/**
 * Who may use a license.
 */
public enum LicensePattern {
	PERSONAL_USE, CONCURRENT_USE
}
