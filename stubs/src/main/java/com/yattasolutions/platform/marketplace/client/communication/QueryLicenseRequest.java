/*
 * Stand-in for the maker's marketplace client, which no registry serves: only the members
 * the licensing client and its preference pages call.
 */
package com.yattasolutions.platform.marketplace.client.communication;

import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

import java.io.IOException;

/**
 * Asks the licensing server for the license of a solution feature.
 */
public class QueryLicenseRequest extends ServerRequest<QueryLicenseRequest> {

	public QueryLicenseRequest(HttpRequestContext context) {
		super(context, "licenses/query");
	}

	public QueryLicenseRequest setUserUuid(String userUuid) {
		return with("userUuid", userUuid);
	}

	public QueryLicenseRequest setLicenseSecret(String licenseSecret) {
		return with("licenseSecret", licenseSecret);
	}

	public QueryLicenseRequest setCheckDurationMinutes(long checkDurationMinutes) {
		return with("checkDurationMinutes", checkDurationMinutes);
	}

	public QueryLicenseRequest setApiKey(String apiKey) {
		return with("apiKey", apiKey);
	}

	/**
	 * @return the signed license token (JWT) the server answers
	 */
	public String execute() throws IOException {
		return send();
	}
}
