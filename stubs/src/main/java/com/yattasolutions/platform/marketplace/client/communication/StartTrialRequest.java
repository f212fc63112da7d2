/*
 * Stand-in for the maker's marketplace client, which no registry serves: only the members
 * the licensing client and its preference pages call.
 */
package com.yattasolutions.platform.marketplace.client.communication;

import de.ixveza.eclipse.launcher.communication.utils.HttpRequestContext;

import java.io.IOException;

/**
 * Asks the licensing server to start a trial of a solution feature.
 */
public class StartTrialRequest extends ServerRequest<StartTrialRequest> {

	public StartTrialRequest(HttpRequestContext context) {
		super(context, "trials/start");
	}

	public StartTrialRequest setSecret(String secret) {
		return with("secret", secret);
	}

	/**
	 * @return the name of the trial activation state the server answers
	 */
	public String execute() throws IOException {
		return send();
	}
}
