/*
 * Stand-in for the maker's marketplace client, which no registry serves: only the members
 * the licensing client and its preference pages call.
 */
package com.yattasolutions.platform.marketplace.client;

import org.eclipse.swt.widgets.Display;

/**
 * The marketplace client's plug-in.
 */
public final class MarketplaceClientPlugin {

	private MarketplaceClientPlugin() {
	}

	public static Display getDisplay() {
		return Display.getDefault();
	}
}
