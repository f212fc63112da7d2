/*
 * Runs the licensing plug-in in an embedded OSGi framework against a local licensing server on a
 * free port. For each feature id it queries the license asynchronously and synchronously, starts a
 * trial, returns the license, and prints every answer and listener callback. It then posts
 * logged-in and logged-out account events to the handlers the plug-in registered, printing the
 * cached answer before and after. The server's URL property is set before the plug-in starts.
 */
package de.ixveza.platform.examples;

import com.yattasolutions.platform.marketplace.client.rest.ApplicationInterfaceImplementation;
import com.yattasolutions.platform.marketplace.server.LicensingServer;

import de.ixveza.platform.marketplace.licensing.client.LicenseRequest;
import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;
import de.ixveza.platform.marketplace.licensing.client.LicensingClient;
import de.ixveza.platform.marketplace.licensing.client.LicensingPlugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Starts the licensing plug-in as Eclipse would, then queries the licenses of the features given on the command
 * line (after the api key) as a product would.
 */
public class MarketplaceExample {

	/**
	 * The event name is appended to this prefix, and post looks up handlers whose event.topics
	 * property equals the full topic.
	 */
	private static final String ACCOUNT_TOPIC = "de/ixveza/platform/marketplace/client/account/";

	public static void main(String[] args) throws Exception {
		// Without arguments, a placeholder key and one placeholder feature id are used.
		String apiKey = args.length > 0 ? args[0] : "example-api-key";
		// The feature ids are the arguments after the api key, as a view of the args array.
		List<String> featureIds = args.length > 1 ? Arrays.asList(args).subList(1, args.length)
				: Collections.singletonList("example.feature");

		// Port 0 lets the system pick a free port; the try block closes the server after the
		// framework has stopped.
		try (LicensingServer server = LicensingServer.start(0)) {
			System.setProperty(ApplicationInterfaceImplementation.MARKETPLACE_URL_PROPERTY, server.getUrl());
			System.out.println("Licensing server stand-in at " + server.getUrl());
			Framework framework = Host.startFramework(Collections.emptyMap());
			BundleContext context = framework.getBundleContext();
			LicensingPlugin plugin = new LicensingPlugin();
			plugin.start(context);

			// Kept for the account-event queries after the loop; it is never null there, since
			// featureIds always holds at least one id.
			LicenseRequest lastRequest = null;
			for (String featureId : featureIds) {
				lastRequest = new LicenseRequest(featureId, "1.0.0", 60, apiKey);
				// The asynchronous client answers at once, and its answer may be a WAIT; the
				// server's answer comes later through the state listener.
				print("Query " + featureId, LicensingClient.get().queryLicense(lastRequest));
				LicensingClient.get().registerLicenseStateListener(featureId,
						response -> print("  State of " + featureId + " changed", response));
				// This response is also the license handed back a few lines below.
				LicenseResponse response = LicensingClient.getSynchronous().queryLicense(lastRequest);
				print("Synchronous query " + featureId, response);
				System.out.println("Trial for " + featureId + ": "
						+ LicensingClient.getSynchronous().startTrial(featureId, "1.0.0", "example-secret", apiKey));
				// The return listener is registered before returnLicenses, so the outcome of the
				// return is printed.
				LicensingClient.get().registerReturnLicenseListener(featureId, (returned, successful) -> System.out
						.println("  License of " + returned.getFeatureId() + " returned: " + successful));
				LicensingClient.getSynchronous().returnLicenses(apiKey, Collections.singleton(response));
				System.out.println("Returning the license of " + featureId + " is over");
			}
			System.out.println("Client installation UUID: " + LicensingClient.get().getOrCreateClientInstallationUUID());

			// the host's EventAdmin hands the account events to the handlers registered for their topics
			print("Cache before the account events", LicensingClient.get().queryLicense(lastRequest));
			post(context, "loggedIn", Map.of("email", "someone@example.org"));
			post(context, "loggedOut", Map.of("email", "someone@example.org", "newEmail", "other@example.org"));
			print("Cache after the account events", LicensingClient.get().queryLicense(lastRequest));

			// The plug-in is stopped before its framework, and the framework is given up to ten
			// seconds to finish stopping.
			plugin.stop(context);
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	/**
	 * Calls each EventHandler service whose event.topics filter matches the topic directly on this
	 * thread, getting and releasing the service around each call. With no matching handler,
	 * nothing is delivered.
	 */
	private static void post(BundleContext context, String event, Map<String, String> properties) throws Exception {
		String topic = ACCOUNT_TOPIC + event;
		for (ServiceReference<EventHandler> reference : context.getServiceReferences(EventHandler.class,
				"(event.topics=" + topic + ")")) {
			EventHandler handler = context.getService(reference);
			System.out.println("Posting " + event + " " + properties + " to " + handler);
			handler.handleEvent(new Event(topic, properties));
			context.ungetService(reference);
		}
	}

	private static void print(String what, LicenseResponse response) {
		// Prints the validity and the detail text of an answer after a label.
		System.out.println(what + ": " + response.getValidity() + " (" + response.getResponseDetails() + ")");
	}
}
