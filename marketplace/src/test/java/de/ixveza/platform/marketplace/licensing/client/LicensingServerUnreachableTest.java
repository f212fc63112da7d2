/*
 * Points the client at a loopback port where nothing listens. It checks that the state listener
 * hears an UNLICENSED answer with a connection message instead of an error.
 */
package de.ixveza.platform.marketplace.licensing.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.yattasolutions.platform.marketplace.client.rest.ApplicationInterfaceImplementation;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse.Validity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LicensingServerUnreachableTest {

	@Test
	void listenersHearUnlicensedWhenTheServerCannotBeReached() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		int closedPort;
		// Binding port 0 picks a free loopback port, and closing the socket at once normally
		// leaves no listener on it.
		try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty(ApplicationInterfaceImplementation.MARKETPLACE_URL_PROPERTY,
				"http://" + loopback.getHostAddress() + ":" + closedPort);

		BlockingQueue<LicenseResponse> heard = new LinkedBlockingQueue<>();
		LicensingClient.get().registerLicenseStateListener("offline", heard::add);
		// The immediate answer is ignored; the outcome comes through the listener once the
		// background query fails to connect.
		LicensingClient.get().queryLicense(new LicenseRequest("offline", null, 0, "key-offline"));

		// poll waits up to ten seconds for the asynchronous answer.
		LicenseResponse response = heard.poll(10, TimeUnit.SECONDS);
		assertEquals(Validity.UNLICENSED, response.getValidity());
		assertEquals("Could not connect to licensing server.", response.getResponseDetails());
	}
}
