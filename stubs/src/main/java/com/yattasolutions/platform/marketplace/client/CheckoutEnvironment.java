/*
 * Stand-in for the maker's marketplace client, which no registry serves: only the members
 * the licensing client and its preference pages call.
 */
package com.yattasolutions.platform.marketplace.client;

/**
 * The marketplace environment a checkout runs in.
 */
public enum CheckoutEnvironment {
	LIVE
}
