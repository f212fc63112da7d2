/*
 * Checks how OSUtils chooses the default roaming and local data folders for an application. The
 * application's own two properties name the folders directly. Without them, the env.APPDATA and
 * env.LOCALAPPDATA properties give a base below which a vendor folder and the application name are
 * created.
 */
package de.ixveza.platform.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OSUtilsTest {

	/**
	 * Supplies the name used as the last folder and the keys of the two properties that override
	 * the folders.
	 */
	private static final OSUtils.Application APPLICATION = new OSUtils.Application() {
		@Override
		public String getApplicationName() {
			return "Test";
		}

		@Override
		public String getRoamingDataDirectoryPropertyKey() {
			return "test.roaming";
		}

		@Override
		public String getLocalDataDirectoryPropertyKey() {
			return "test.local";
		}
	};

	@TempDir
	File folder;

	/**
	 * System properties are global to the JVM, so all four keys are cleared, or one test's
	 * settings would steer the other.
	 */
	@AfterEach
	void clearProperties() {
		for (String key : new String[] { "test.roaming", "test.local", "env.APPDATA", "env.LOCALAPPDATA" }) {
			System.clearProperty(key);
		}
	}

	@Test
	void theApplicationsPropertyNamesTheDataFolder() {
		System.setProperty("test.roaming", folder.getPath());
		System.setProperty("test.local", new File(folder, "local").getPath());
		assertEquals(folder, OSUtils.getDefaultRoamingDataDirectory(APPLICATION));
		assertEquals(new File(folder, "local"), OSUtils.getDefaultLocalDataDirectory(APPLICATION));
	}

	@Test
	void withoutThePropertyTheAppDataVariablesNameTheFolderBelowWhichItIsCreated() {
		// These env.-prefixed system properties are what OSUtils reads for the base folders when
		// the application's properties are unset.
		System.setProperty("env.APPDATA", new File(folder, "roaming").getPath());
		System.setProperty("env.LOCALAPPDATA", new File(folder, "local").getPath());
		File roaming = OSUtils.getDefaultRoamingDataDirectory(APPLICATION);
		File local = OSUtils.getDefaultLocalDataDirectory(APPLICATION);
		assertEquals(new File(folder, "roaming/Ixveza/Test"), roaming);
		assertEquals(new File(folder, "local/Ixveza/Test"), local);
		// The folders are created, not only computed.
		assertTrue(roaming.isDirectory() && local.isDirectory());
	}
}
