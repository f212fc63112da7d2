/*
 * Stand-in for the maker's marketplace client, which no registry serves: only the members
 * the licensing client and its preference pages call.
 */
package com.yattasolutions.platform.marketplace.client.account;

import com.yattasolutions.platform.marketplace.client.MarketplaceClient;

/**
 * The marketplace account of the user.
 */
public final class AccountManager {

	private static final AccountManager INSTANCE = new AccountManager();

	private AccountManager() {
	}

	public static AccountManager get() {
		return INSTANCE;
	}

	public boolean isSignedIn() {
		return MarketplaceClient.get().getAccountEmail().isPresent();
	}
}
