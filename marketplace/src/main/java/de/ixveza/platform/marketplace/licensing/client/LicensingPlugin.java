/*
 * Plugin lifecycle class that, on start, records itself as the shared instance and registers the
 * license response cache singleton with the OSGi event service for the account login and logout
 * topics; stop clears the shared instance.
 */
package de.ixveza.platform.marketplace.licensing.client;

import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class LicensingPlugin extends Plugin {

	public static final String PLUGIN_ID = "de.ixveza.platform.marketplace.licensing.client";

	private static LicensingPlugin plugin;

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		LicensingPlugin.plugin = this;

		// The first call to get() creates the cache, whose constructor restores offline licenses
		// from user preferences.
		final LicenseResponseCache cache = LicenseResponseCache.get();

		if (cache != null) {
			Dictionary<String, String> props = new Hashtable<String, String>();
			props.put(EventConstants.EVENT_TOPIC, "de/ixveza/platform/marketplace/client/account/loggedIn");
			// The same cache is registered once per topic, each time with its own property table,
			// so its handleEvent receives both topics and branches on the topic.
			context.registerService(EventHandler.class.getName(), cache, props);

			props = new Hashtable<String, String>();
			props.put(EventConstants.EVENT_TOPIC, "de/ixveza/platform/marketplace/client/account/loggedOut");
			context.registerService(EventHandler.class.getName(), cache, props);
		}
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null once stopping begins.
		LicensingPlugin.plugin = null;
		super.stop(context);
	}

	public static LicensingPlugin getDefault() {
		return plugin;
	}

	public LicensingClient getClient() {
		return LicensingClient.get();
	}
}
