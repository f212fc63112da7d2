/*
 * Runs the asynchronous and synchronous licensing clients against a local server that is started
 * once for the class on a free port, with its URL put in a system property before any test. It
 * checks the immediate WAIT answers given while jobs are held back, and the refusal that is later
 * heard and served from the cache. It also covers trials, license returns, decoding of an
 * unlicensed token and the installation UUID.
 */
package de.ixveza.platform.marketplace.licensing.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.yattasolutions.platform.marketplace.client.rest.ApplicationInterfaceImplementation;
import com.yattasolutions.platform.marketplace.server.LicensingServer;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse.Authorization;
import de.ixveza.platform.marketplace.licensing.client.LicenseResponse.Validity;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The licensing client against the licensing server stand-in, which refuses every request.
 */
class LicensingClientTest {

	/**
	 * Shared by all tests, started before the first one and closed after the last one.
	 */
	private static LicensingServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = LicensingServer.start(0);
		System.setProperty(ApplicationInterfaceImplementation.MARKETPLACE_URL_PROPERTY, server.getUrl());
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	@Test
	void aQueryAnswersWaitThenTheRefusalIsCachedAndHeard() throws Exception {
		BlockingQueue<LicenseResponse> heard = new LinkedBlockingQueue<>();
		LicensingClient client = LicensingClient.get();
		// The listener queues every state change reported for the "async" feature.
		client.registerLicenseStateListener("async", heard::add);
		LicenseRequest request = new LicenseRequest("async", "1.0.0", 60, "key-async");

		// Suspending the job manager keeps the background query from running, so both immediate
		// answers come before any server answer.
		Job.getJobManager().suspend();
		try {
			LicenseResponse first = client.queryLicense(request);
			assertEquals(Validity.WAIT, first.getValidity());
			assertEquals("Requested license will be updated from the server", first.getResponseDetails());
			// A repeat within the request timer delay is answered as too fast instead of being
			// scheduled again.
			LicenseResponse second = client.queryLicense(request);
			assertEquals(Validity.WAIT, second.getValidity());
			assertTrue(second.getResponseDetails().startsWith("The API call was too fast"));
		} finally {
			// Resuming in finally keeps a failed assertion from leaving every job suspended for
			// the tests that follow.
			Job.getJobManager().resume();
		}

		// Once jobs run, the server's refusal reaches the listener; poll waits up to ten seconds
		// for it.
		assertEquals(Validity.UNAUTHORIZED_REQUEST, heard.poll(10, TimeUnit.SECONDS).getValidity());
		// Waiting out the request timer delay means the next query is not refused as too fast, but
		// answered with the cached refusal.
		Thread.sleep(LicensingClient.REQUEST_TIMER_DELAY);
		assertEquals(Validity.UNAUTHORIZED_REQUEST, client.queryLicense(request).getValidity());
	}

	/**
	 * What the query job does with a token once it is verified: an answer that is no license carries no time delta.
	 */
	@Test
	void aTokenWithoutATimeDeltaBecomesAnUnlicensedResponse() throws Exception {
		// JWT.decode reads the claims without checking the signature, so any key works here; the
		// token carries only validity and authorization, and no time delta.
		String token = JWT.create().withClaim(LicensingClient.TOKEN_VALIDITY, "UNLICENSED")
				.withClaim(LicensingClient.TOKEN_AUTHORIZATION, "NOT_AUTHENTICATED").sign(Algorithm.HMAC256("test"));
		assertEquals(Validity.UNLICENSED, LicenseResponse.toLicenseResponse(JWT.decode(token), null).getValidity());
	}

	@Test
	void theSynchronousClientReturnsTheRefusal() {
		// A null version and a duration of 0 are accepted by the request.
		LicenseResponse response = LicensingClient.getSynchronous()
				.queryLicense(new LicenseRequest("sync", null, 0, "key-sync"));
		assertEquals(Validity.UNAUTHORIZED_REQUEST, response.getValidity());
	}

	@Test
	void aTrialIsUnknownAsynchronouslyAndFailsSynchronously() {
		// The asynchronous call answers UNKNKOWN at once, as the constant is spelled, while the
		// synchronous call waits for the server and reports FAILURE.
		assertEquals(TrialActivation.UNKNKOWN, LicensingClient.get().startTrial("trial", null, "secret", "key-trial"));
		assertEquals(TrialActivation.FAILURE,
				LicensingClient.getSynchronous().startTrial("trial", null, "secret", "key-trial"));
	}

	@Test
	void theRefusingServerTakesNoLicenseBack() {
		LicenseResponse license = new LicenseResponse(Authorization.NOT_AUTHENTICATED, Validity.UNLICENSED, "return",
				null, null);
		BlockingQueue<Boolean> returned = new LinkedBlockingQueue<>();
		LicensingClient.get().registerReturnLicenseListener("return", (response, successful) -> returned.add(successful));

		LicensingClient.getSynchronous().returnLicenses("key-return", Collections.singleton(license));
		// Only true flags pass the filter, so the check holds whether the listener heard false or
		// nothing at all.
		assertEquals(Collections.emptyList(), returned.stream().filter(Boolean::booleanValue).toList());
		// The return failed, so the license stays valid.
		assertTrue(license.isValid());
	}

	@Test
	void theClientInstallationUuidStaysTheSameWithinASession() {
		LicensingClient client = LicensingClient.get();
		assertEquals(client.getOrCreateClientInstallationUUID(), client.getOrCreateClientInstallationUUID());
	}
}
