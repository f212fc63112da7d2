/*
 * Works out the operating system and bitness once, at class load, from JVM system properties, and
 * resolves per-application data directories. The public roaming and local lookups first try a
 * system property whose key comes from the Application, then fall back to an environment-style
 * base directory with the fixed path Ixveza/<application name> below it, which is created on
 * demand. The base lookup reads the property "env.<NAME>" before the environment variable, and
 * then falls back to a macOS or Linux location under the user home.
 */
package de.ixveza.platform.commons;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * OSUtils contains utility methods for detecting the operating system and
 * locating application data directories.
 */

public class OSUtils {
	
	private static final Log log = LogFactory.getLog(OSUtils.class);

	public static final String OS_NAME = System.getProperty("os.name");

	/**
	 * May be null on JVMs that do not set this property; IS_64_BIT compares with "64".equals, so
	 * null counts as not 64-bit.
	 */
	public static final String OS_ARCH_BITS = System
			.getProperty("sun.arch.data.model");

	public static final boolean IS_OS_WINDOWS = (OS_NAME != null && OS_NAME
			.startsWith("Windows"));

	public static final boolean IS_OS_LINUX = (OS_NAME != null && (OS_NAME
			.startsWith("Linux") || OS_NAME.startsWith("LINUX")));

	public static final boolean IS_OS_MAC_OSX = OS_NAME != null
			&& OS_NAME.startsWith("Mac OS X");

	public static final boolean IS_OS_OTHER = !IS_OS_WINDOWS && !IS_OS_LINUX
			&& !IS_OS_MAC_OSX;

	/**
	 * Mac OS X counts as 64-bit whatever the data model property says.
	 */
	public static final boolean IS_64_BIT = IS_OS_MAC_OSX
			|| "64".equals(OS_ARCH_BITS);

	// return a default directory path for roaming application data
	public static File getDefaultRoamingDataDirectory(Application app) {
		// A path set through the application's property key is returned exactly as given, without
		// the Ixveza subfolder and without being created.
		String roamingDataPropertyValue = System.getProperty(app
				.getRoamingDataDirectoryPropertyKey());
		if (roamingDataPropertyValue != null) {
			return new File(roamingDataPropertyValue);
		} else
			return getDataDirectory("APPDATA", app);
	}

	// return a default directory path for non-roaming application data
	public static File getDefaultLocalDataDirectory(Application app) {
		String localDataPropertyValue = System.getProperty(app
				.getLocalDataDirectoryPropertyKey());
		if (localDataPropertyValue != null) {
			return new File(localDataPropertyValue);
		} else
			return getDataDirectory("LOCALAPPDATA", app);
	}

	private static File internalGetAppDataDirectory(String appData) {
		// For "APPDATA", the property "env.APPDATA" wins over the environment variable APPDATA. An
		// empty value from either source falls through to the home-based default.
		String appdataVariable = System.getProperty("env." + appData);
		if (appdataVariable == null) {
			appdataVariable = System.getenv(appData);
		}
		File appDataDirectory;
		if (appdataVariable != null && appdataVariable.length() > 0) {
			appDataDirectory = new File(appdataVariable);
		} else {
			// no variable set: use the macOS or Linux location below the user home
			File userHome = getUserHome();
			File osxAppSupport = new File(userHome, "Library/Application Support");
			if (osxAppSupport.isDirectory()) {
				appDataDirectory = osxAppSupport;
			} else {
				// Chosen whenever the macOS folder is absent, even if this folder does not exist
				// either; it is not created here.
				File linuxLocalShare = new File(userHome, ".local/share/");
				appDataDirectory = linuxLocalShare;
			}
		}
		return appDataDirectory;
	}

	private static File getDataDirectory(String appData, Application app) {
		File appDataDirectory = internalGetAppDataDirectory(appData);
		final File ixvezaDirectory = new File(appDataDirectory, "Ixveza");
		final File applicationDirectory = new File(ixvezaDirectory, app.getApplicationName());

		if (!applicationDirectory.isDirectory()) {
			log.info("Creating file and install directory " + applicationDirectory.getAbsolutePath());
			applicationDirectory.mkdirs();
		}
		return applicationDirectory;
	}

	public static File getLocalAppaDataDirectory() {
		return internalGetAppDataDirectory("LOCALAPPDATA");
	}

	public static File getRoamingAppDataDirectory() {
		return internalGetAppDataDirectory("APPDATA");
	}

	public static File getUserHome() {
		return new File(System.getProperty("user.home"));
	}


	public interface Application {
		public String getApplicationName();

		public String getRoamingDataDirectoryPropertyKey();

		public String getLocalDataDirectoryPropertyKey();
	}

}
