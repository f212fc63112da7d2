/*
 * Exercises the marker-file lock on a data file in a temporary folder. A held lock makes a second
 * one time out until it is closed. An aged marker is taken over, while one only a second old is
 * not. A waiter wakes soon after the marker goes, even when another file in the folder changed
 * first. The tests also cover the null answer for a missing data file and LockCloseable around a
 * ReentrantLock.
 */
package de.ixveza.platform.commons;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarkerFileTest {

	@TempDir
	File folder;

	@Test
	void aHeldLockMakesASecondLockTimeOutUntilItIsReleased() throws Exception {
		File data = new File(folder, "data");
		MarkerFile first = MarkerFile.lock(data, false, 5000, 1000);
		assertTrue(first.isAcquired());
		// Running out of time shows up as an IOException whose cause is a TimeoutException, not as
		// a false isAcquired.
		IOException timedOut = assertThrows(IOException.class, () -> MarkerFile.lock(data, false, 5000, 300));
		assertTrue(timedOut.getCause() instanceof TimeoutException);

		first.close();
		try (MarkerFile second = MarkerFile.lock(data, false, 5000, 300)) {
			assertTrue(second.isAcquired());
		}
	}

	@Test
	void aStaleMarkerIsTakenOverAndAFreshOneIsNotEvenByAShortWait() throws Exception {
		File data = new File(folder, "data");
		File marker = MarkerFile.lockFileFor(data);
		assertTrue(marker.createNewFile());
		// The marker is made by hand and backdated by one second, as if another process had left
		// it there.
		assertTrue(marker.setLastModified(System.currentTimeMillis() - 1000));
		// With the three-argument form, a marker one second old still counts as held, so the call
		// times out.
		IOException timedOut = assertThrows(IOException.class, () -> MarkerFile.lock(data, false, 300));
		assertTrue(timedOut.getCause() instanceof TimeoutException);

		// Aged a minute, the same marker now counts as stale, and the lock at the next line takes
		// it over.
		assertTrue(marker.setLastModified(System.currentTimeMillis() - 60000));
		try (MarkerFile lock = MarkerFile.lock(data, false, 1000, 300)) {
			assertTrue(lock.isAcquired());
		}
	}

	@Test
	void aWaiterWakesWhenTheMarkerIsDeletedAfterAnotherFileWas() throws Exception {
		File data = new File(folder, "data");
		File other = new File(folder, "other");
		// Deleting this file at the first step of the thread changes the folder without touching
		// the marker, so the waiter must keep waiting past that change.
		assertTrue(other.createNewFile());
		MarkerFile first = MarkerFile.lock(data, false, 10000, 1000);
		// The thread deletes the other file after 300 ms and releases the first lock after about
		// 600 ms.
		new Thread(() -> {
			try {
				Thread.sleep(300);
				other.delete();
				Thread.sleep(300);
				first.close();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start();
		long start = System.currentTimeMillis();
		try (MarkerFile second = MarkerFile.lock(data, false, 10000, 8000)) {
			assertTrue(second.isAcquired());
		}
		// Finishing well inside the 8000 ms allowed shows the waiter reacted to the marker's
		// removal instead of waiting out its time.
		assertTrue(System.currentTimeMillis() - start < 3000);
	}

	@Test
	void theNonexistentLockCheckGivesNullForAMissingDataFile() throws Exception {
		// With true as the second argument, a data file that does not exist gives null instead of
		// a lock; with false it is locked anyway.
		assertNull(MarkerFile.lock(new File(folder, "missing"), true, 300));
		assertNotNull(MarkerFile.lock(new File(folder, "missing"), false, 300));
	}

	@Test
	void lockCloseableReleasesOnCloseAndTryLockFailsWhileAnotherThreadHoldsTheLock() throws Exception {
		ReentrantLock lock = new ReentrantLock();
		// A one-element array lets the lambda hand the other thread's result back to this one.
		LockCloseable[] fromOtherThread = { null };
		try (LockCloseable held = LockCloseable.lock(lock)) {
			// ReentrantLock lets only its owning thread enter again, so tryLock from another
			// thread fails and gives null while held is open.
			Thread other = new Thread(() -> fromOtherThread[0] = LockCloseable.tryLock(lock));
			other.start();
			other.join();
			assertNull(fromOtherThread[0]);
		}
		// Closing held at the end of the try block is what unlocks the lock.
		assertTrue(!lock.isLocked());
	}
}
