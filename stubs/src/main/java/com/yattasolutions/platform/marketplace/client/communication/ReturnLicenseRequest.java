/*
 * Stand-in for the maker's marketplace client, which no registry serves: only the members
 * the licensing client and its preference pages call.
 */
package com.yattasolutions.platform.marketplace.client.communication;

import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

import java.io.IOException;

/**
 * Returns a checked out license to the licensing server.
 */
public class ReturnLicenseRequest extends ServerRequest<ReturnLicenseRequest> {

	public ReturnLicenseRequest(HttpRequestContext context) {
		super(context, "licenses/return");
	}

	public ReturnLicenseRequest setUserUuid(String userUuid) {
		return with("userUuid", userUuid);
	}

	public ReturnLicenseRequest setCheckoutId(long checkoutId) {
		return with("checkoutId", checkoutId);
	}

	public ReturnLicenseRequest setApiKey(String apiKey) {
		return with("apiKey", apiKey);
	}

	/**
	 * @return whether the server took the license back
	 */
	public Boolean execute() throws IOException {
		return Boolean.valueOf(send());
	}
}
