/*
 * Runs the commons library against one folder: it creates or loads a CID there and saves and
 * reloads another in a subfolder, takes a marker-file lock on one data file twice, first while the
 * lock is held and then after it is released, and prints OS flags and the data folders found for
 * an application whose property keys it sets itself.
 */
package de.ixveza.platform.examples;

import de.ixveza.platform.commons.CidUtils;
import de.ixveza.platform.commons.MarkerFile;
import de.ixveza.platform.commons.OSUtils;

import java.io.File;
import java.io.IOException;

/**
 * Calls the commons library as its callers do, in the folder given on the command line.
 */
public class CommonsExample {

	public static void main(String[] args) throws IOException {
		// With no argument, everything goes under target/commons-example, relative to the working
		// folder.
		File folder = new File(args.length > 0 ? args[0] : "target/commons-example");
		File savedFolder = new File(folder, "saved");
		// Creates both the base folder and "saved", so the saves below have somewhere to write.
		savedFolder.mkdirs();

		System.out.println("CID created or loaded: " + CidUtils.safeCreateCid(folder));
		System.out.println("CID loaded back:       " + CidUtils.loadGoogleAnalyticsCid(folder));
		String otherCid = CidUtils.createNewCid();
		CidUtils.saveGoogleAnalyticsCid(savedFolder, otherCid);
		System.out.println("CID saved:             " + otherCid);
		System.out.println("CID loaded:            " + CidUtils.loadGoogleAnalyticsCid(savedFolder));

		File dataFile = new File(folder, "data.txt");
		try (MarkerFile first = MarkerFile.lock(dataFile, false, 5000, 1000)) {
			System.out.println("First lock:  " + first);
			// Nested inside the first try block, so the first lock is still held during this
			// attempt.
			try (MarkerFile second = MarkerFile.lock(dataFile, false, 5000, 500)) {
				System.out.println("Second lock while the first is held: " + second);
			} catch (IOException e) {
				System.out.println("Second lock while the first is held: timed out (" + e.getCause() + ")");
			}
		}
		// The first lock was closed when its try block ended, so this attempt runs with nothing
		// held.
		try (MarkerFile second = MarkerFile.lock(dataFile, false, 5000, 500)) {
			System.out.println("Second lock after release: " + second);
		}

		System.out.println("OS: " + OSUtils.OS_NAME + ", Windows " + OSUtils.IS_OS_WINDOWS + ", Linux " + OSUtils.IS_OS_LINUX
				+ ", Mac OS X " + OSUtils.IS_OS_MAC_OSX + ", other " + OSUtils.IS_OS_OTHER + ", 64 bit " + OSUtils.IS_64_BIT);
		// These property names are the ones the application below returns as its roaming and local
		// keys.
		System.setProperty("example.roaming", new File(folder, "roaming").getPath());
		System.setProperty("example.local", new File(folder, "local").getPath());
		OSUtils.Application application = new OSUtils.Application() {
			@Override
			public String getApplicationName() {
				return "Example";
			}

			@Override
			public String getRoamingDataDirectoryPropertyKey() {
				return "example.roaming";
			}

			@Override
			public String getLocalDataDirectoryPropertyKey() {
				return "example.local";
			}
		};
		System.out.println("Roaming data folder: " + OSUtils.getDefaultRoamingDataDirectory(application));
		System.out.println("Local data folder:   " + OSUtils.getDefaultLocalDataDirectory(application));
	}
}
