/*
 * Stand-in for the maker's marketplace client, which no registry serves: only the members
 * the licensing client and its preference pages call.
 */
package com.yattasolutions.platform.marketplace.client.model.license;

/**
 * How a license was had.
 */
public enum LicenseKind {
	TRIAL, ANONYMOUS_TRIAL, INVALID, FREE, ONE_TIME_PURCHASE, SUBSCRIPTION
}
