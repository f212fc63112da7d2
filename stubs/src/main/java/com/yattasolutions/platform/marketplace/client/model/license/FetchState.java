/*
 * Stand-in for the maker's marketplace client, which no registry serves: only the members
 * the licensing client and its preference pages call.
 */
package com.yattasolutions.platform.marketplace.client.model.license;

/**
 * Where license information came from.
 */
public enum FetchState {
	WAITING, FROM_CACHE, FROM_SERVER, UNAVAILABLE
}
