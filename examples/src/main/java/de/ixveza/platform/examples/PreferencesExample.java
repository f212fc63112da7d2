/*
 * Starts a local licensing server and an embedded OSGi framework. It starts the preferences
 * runtime, a CSS extension registry, the licensing plug-in and the UI plug-in in that order, then
 * builds a preference dialog with the license and academic-license pages. With a delay argument,
 * timers save a PNG of the shell, switch to the academic page, save again a second later and close
 * the dialog. Without it, the dialog runs until the user closes it.
 */
package de.ixveza.platform.examples;

import com.yattasolutions.platform.marketplace.client.rest.ApplicationInterfaceImplementation;
import com.yattasolutions.platform.marketplace.server.LicensingServer;

import de.ixveza.platform.marketplace.licensing.client.LicensingPlugin;
import de.ixveza.platform.marketplace.licensing.client.ui.Activator;
import de.ixveza.platform.marketplace.licensing.client.ui.preferences.AcademicLicenseDetailsPage;
import de.ixveza.platform.marketplace.licensing.client.ui.preferences.LicenseDetailsPage;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Opens the license preference pages as the Eclipse workbench would. Runs until the dialog is closed; given a number
 * of seconds (and a file name prefix), it saves a picture of each page (and closes the dialog) after that time.
 */
public class PreferencesExample {

	public static void main(String[] args) throws Exception {
		try (LicensingServer server = LicensingServer.start(0)) {
			System.setProperty(ApplicationInterfaceImplementation.MARKETPLACE_URL_PROPERTY, server.getUrl());
			Framework framework = Host.startFramework(Map.of("osgi.instance.area", "@none"));
			BundleContext context = framework.getBundleContext();
			// The plug-ins are started by hand on the system bundle's context, the preferences
			// runtime first and the UI activator last.
			new org.eclipse.core.internal.preferences.Activator().start(context);
			startCssRegistry();
			new LicensingPlugin().start(context);
			new Activator().start(context);

			Display display = Display.getDefault();
			PreferenceManager manager = new PreferenceManager();
			// The empty anonymous body makes an instance of LicenseDetailsPage without overriding
			// anything.
			PreferenceNode licenseNode = node("license", "License", new LicenseDetailsPage() {
			});
			PreferenceNode academicNode = node("academic", "Academic License", new AcademicLicenseDetailsPage());
			manager.addToRoot(licenseNode);
			manager.addToRoot(academicNode);
			PreferenceDialog dialog = new PreferenceDialog(null, manager);
			if (args.length > 0) {
				String prefix = args.length > 1 ? args[1] : "preferences";
				// The first argument is seconds; for example, "5" becomes 5000 ms, while a
				// non-number throws NumberFormatException before the dialog opens.
				int millis = Integer.parseInt(args[0]) * 1000;
				// The timer fires on the UI thread once open below is running the event loop.
				display.timerExec(millis, () -> {
					save(dialog.getShell(), prefix + "-license.png");
					// Selecting the academic node in the tree switches the dialog to that page.
					dialog.getTreeViewer().setSelection(new StructuredSelection(academicNode));
					// The extra second gives the academic page time to draw before it is captured.
					display.timerExec(1000, () -> {
						save(dialog.getShell(), prefix + "-academic.png");
						dialog.close();
					});
				});
			}
			// A JFace dialog blocks on open by default, so this returns only after the dialog is
			// closed, by hand or by the timer.
			dialog.open();
			framework.stop();
		}
	}

	/**
	 * A page as the workbench adds it to the preference dialog.
	 */
	private static PreferenceNode node(String id, String title, IWorkbenchPreferencePage page) {
		// The page is initialised with no workbench, and its title becomes the node's label in the
		// dialog's tree.
		page.init(null);
		page.setTitle(title);
		return new PreferenceNode(id, page);
	}

	/**
	 * The extension registry of a running Eclipse, holding the contributions of the CSS engine's plug-ins.
	 */
	private static void startCssRegistry() throws Exception {
		// addContribution accepts only the same key object the registry was created with, so one
		// token is used for both.
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
		for (String bundle : new String[] { "org.eclipse.e4.ui.css.core", "org.eclipse.e4.ui.css.swt" }) {
			// Every plugin.xml on the class path is scanned, and those whose path contains the
			// bundle name followed by a hyphen are kept, as in a jar named after the bundle with a
			// version after the hyphen.
			for (URL url : Collections.list(PreferencesExample.class.getClassLoader().getResources("plugin.xml"))) {
				if (url.getPath().contains("/" + bundle + "-")) {
					try (InputStream in = url.openStream()) {
						// The contribution is not persisted and is registered under the bundle's
						// name.
						registry.addContribution(in, new RegistryContributor(bundle, bundle, null, null), false, bundle,
								null, token);
					}
				}
			}
		}
		// Once this is the default provider, RegistryFactory.getRegistry returns the registry
		// filled above.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
	}

	/**
	 * Captures the screen area under the shell's bounds into an image and writes it as PNG.
	 * Because it copies from the display, anything covering the shell is captured too. The GC and
	 * the image are disposed after use.
	 */
	private static void save(Shell shell, String file) {
		Rectangle bounds = shell.getBounds();
		Image image = new Image(shell.getDisplay(), bounds.width, bounds.height);
		GC gc = new GC(shell.getDisplay());
		gc.copyArea(image, bounds.x, bounds.y);
		gc.dispose();
		ImageLoader loader = new ImageLoader();
		loader.data = new org.eclipse.swt.graphics.ImageData[] { image.getImageData() };
		loader.save(file, SWT.IMAGE_PNG);
		image.dispose();
		System.out.println("Saved " + file);
	}
}
