package de.ixveza.platform.marketplace.licensing.client.ui.preferences;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixveza.platform.marketplace.licensing.client.LicensingPlugin;
import de.ixveza.platform.marketplace.licensing.client.ui.Activator;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * What Eclipse does before the preference pages open: the framework, its preferences service, the plug-ins and the
 * display, once per test JVM.
 */
final class UiHost {

	/**
	 * Set only inside the synchronized start; the framework is started once per JVM and never
	 * stopped.
	 */
	private static boolean started;

	private UiHost() {
	}

	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		// Uses the first FrameworkFactory on the class path, with fresh temporary storage on every
		// run and no instance area.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("equinox").toString(), "osgi.instance.area", "@none"));
		framework.start();
		BundleContext context = framework.getBundleContext();
		new org.eclipse.core.internal.preferences.Activator().start(context);
		new LicensingPlugin().start(context);
		new Activator().start(context);
		// the workbench's display belongs to the UI thread, here the tests' thread
		Display.getDefault();
		// Set only after every step succeeded, so an exception leaves it false and the next call
		// tries again.
		started = true;
	}

	/**
	 * Runs the event loop until the condition holds, at most ten seconds.
	 */
	static void waitFor(BooleanSupplier condition) {
		Display display = Display.getDefault();
		long until = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
			if (!display.readAndDispatch()) {
				// The 20 ms timer wakes sleep, so the condition is checked again even when no
				// event arrives.
				display.timerExec(20, () -> {
				});
				display.sleep();
			}
		}
		// This fails the test when ten seconds pass without the condition holding.
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * @return the control and all controls below it
	 */
	static List<Control> controls(Control control) {
		// Depth-first: a parent comes before its children.
		List<Control> controls = new ArrayList<>();
		controls.add(control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				controls.addAll(controls(child));
			}
		}
		return controls;
	}

	/**
	 * @return the texts of the labels, buttons and links below the control
	 */
	static List<String> texts(Control control) {
		// Other control types are skipped. Link texts keep their <a> markup.
		List<String> texts = new ArrayList<>();
		for (Control each : controls(control)) {
			if (each instanceof Label) {
				texts.add(((Label) each).getText());
			} else if (each instanceof Button) {
				texts.add(((Button) each).getText());
			} else if (each instanceof Link) {
				texts.add(((Link) each).getText());
			}
		}
		return texts;
	}
}
