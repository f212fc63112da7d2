/*
 * Keeps the running instance of the UI plug-in in a static field. The field is set after the
 * superclass start and cleared before the superclass stop, so getDefault returns null before start
 * and after stop.
 */
package de.ixveza.platform.marketplace.licensing.client.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "de.ixveza.platform.marketplace.licensing.client.ui";

	private static Activator plugin;

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		Activator.plugin = this;
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		Activator.plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}
}
