package de.ixveza.platform.examples;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * What Eclipse does for the plug-ins before they start: an Equinox framework.
 */
final class Host {

	private Host() {
	}

	/**
	 * Starts an Equinox framework with its storage in a temporary folder.
	 */
	static Framework startFramework(Map<String, String> properties) throws Exception {
		Map<String, String> configuration = new HashMap<>(properties);
		configuration.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("equinox").toString());
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(configuration);
		framework.start();
		return framework;
	}
}
