/*
 * Checks that a cid file in a temporary folder keeps the first cid created for it, that saving
 * another cid replaces what loads back, and that a file with the wrong number of bytes loads as
 * null.
 */
package de.ixveza.platform.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CidUtilsTest {

	@TempDir
	File folder;

	@Test
	void createOrLoadKeepsTheCidAndSavedCidsLoadBack() {
		String cid = CidUtils.safeCreateCid(folder);
		assertNotNull(cid);
		// A second create finds the saved file and returns the same cid instead of making a new
		// one.
		assertEquals(cid, CidUtils.safeCreateCid(folder));
		assertEquals(cid, CidUtils.loadGoogleAnalyticsCid(folder));

		String other = CidUtils.createNewCid();
		CidUtils.saveGoogleAnalyticsCid(folder, other);
		assertEquals(other, CidUtils.loadGoogleAnalyticsCid(folder));
	}

	@Test
	void aCidFileOfTheWrongLengthLoadsAsNull() throws Exception {
		// Three bytes are written where the cid file lives, so the load sees a file of the wrong
		// length.
		Files.write(CidUtils.getCidFile(folder).toPath(), new byte[] { 1, 2, 3 });
		assertNull(CidUtils.loadGoogleAnalyticsCid(folder));
	}
}
