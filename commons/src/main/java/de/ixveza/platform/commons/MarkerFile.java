package de.ixveza.platform.commons;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The <code>MarkerFile</code> class is meant to provide an API
 * that can be used as a synchronization mechanism across multiple processes.
 * The usual synchronization mechanisms in Java deal with synchronization across
 * multiple threads in the same process.
 */
public class MarkerFile implements Closeable {
    /**
     * Guards acquired and the conditions within this process. Exclusion between processes rests
     * only on the marker file existing.
     */
    private final ReentrantLock stateLock = new ReentrantLock();

    /**
     * The time (in milliseconds) until which a lock is considered
     * valid. The client is responsible for guaranteeing that a lock will be
     * periodically updated to reset this value.
     */
    public static final long DEFAULT_STALE_LOCK_TIMEOUT = 5000;
    /**
     * Polling granularity in ms, also the sleep used on macOS.
     */
    private static final long RESOLUTION = 100L;

    private final File marker;
    private final long staleLockTimeout;
    private final Condition acquiredCondition;
    private final Condition releasedCondition;
    /**
     * Written only while stateLock is held.
     */
    private boolean acquired;

    /**
     * Create a new marker file object given the target file to lock
     *
     * @param marker the marker file to lock.
     */
    public MarkerFile(File marker) {
        this(marker, DEFAULT_STALE_LOCK_TIMEOUT);
    }

    /**
     * Create a new marker file object given the file to lock
     *
     * @param marker           the marker file to lock.
     * @param staleLockTimeout the time (in milliseconds) after which the
     *                         lock can be considered stale.
     */
    public MarkerFile(File marker, long staleLockTimeout) {
        this.acquired = false;
        this.acquiredCondition = stateLock.newCondition();
        this.releasedCondition = stateLock.newCondition();
        this.staleLockTimeout = staleLockTimeout;
        this.marker = marker;
    }

    /**
     * Gets lock file for given file.
     *
     * @param file file to lock
     * @return lock file
     */
    public static File lockFileFor(File file) {
        return lockFileFor(file, null);
    }

    /**
     * Gets lock file for given file.
     *
     * @param file       file to lock
     * @param suffixName suffix for the lock file name, <code>null</code> or empty for <code>.lck</code>
     * @return lock file
     */
    public static File lockFileFor(File file, String suffixName) {
        String fileName = file.getName();
        // For example "data" gives ".data.lck", and suffix "-x" gives ".data-x". A leading dot is
        // added only when missing.
        String lockFileName = fileName + (suffixName == null || suffixName.isEmpty() ? ".lck" : suffixName);
        if (!lockFileName.startsWith(".")) {
            lockFileName = "." + lockFileName;
        }
        // A bare name has no parent; File(null, name) then resolves against the working directory.
        File directory = file.getParentFile();
        return new File(directory, lockFileName);
    }

    /**
     * Gets lock marker for a given file
     *
     * @param file file to lock
     * @return marker
     */
    public static MarkerFile lockMarkerFor(File file) {
        return lockMarkerFor(file, null);
    }

    /**
     * Gets lock marker for a given file
     *
     * @param file       file to lock
     * @param suffixName suffix for the lock file name, <code>null</code> or empty for <code>.lck</code>
     * @return marker
     */
    public static MarkerFile lockMarkerFor(File file, String suffixName) {
        return new MarkerFile(lockFileFor(file, suffixName));
    }

    /**
     * Gets lock marker for a given file
     *
     * @param file             file to lock
     * @param staleLockTimeout the time (in milliseconds) after which the
     *                         lock can be considered stale.
     * @return marker
     */
    public static MarkerFile lockMarkerFor(File file, long staleLockTimeout) {
        return lockMarkerFor(file, null, staleLockTimeout);
    }

    /**
     * Gets lock marker for a given file
     *
     * @param file             file to lock
     * @param suffixName       suffix for the lock file name, <code>null</code> or empty for <code>.lck</code>
     * @param staleLockTimeout the time (in milliseconds) after which the
     *                         lock can be considered stale.
     * @return marker
     */
    public static MarkerFile lockMarkerFor(File file, String suffixName, long staleLockTimeout) {
        return new MarkerFile(lockFileFor(file, suffixName), staleLockTimeout);
    }

    /**
     * Lock marker for a given file
     *
     * @param dataFile             file to lock
     * @param nonexistentLockCheck set true to check file existence after lock establish
     * @param timeout              timeout in millis
     * @return marker if successful, otherwise <code>null</code>
     * @throws IOException
     */
    public static MarkerFile lock(File dataFile, boolean nonexistentLockCheck, long timeout) throws IOException {
        return lock(dataFile, null, nonexistentLockCheck, timeout);
    }

    /**
     * Lock marker for a given file
     *
     * @param dataFile             file to lock
     * @param markerSuffix         suffix for lock marker, <code>null</code> for default
     * @param nonexistentLockCheck set true to check file existence after lock establish
     * @param timeout              timeout in millis
     * @return marker if successful, otherwise <code>null</code>
     * @throws IOException
     */
    public static MarkerFile lock(File dataFile, String markerSuffix, boolean nonexistentLockCheck, long timeout)
            throws IOException {
        return lock(dataFile, markerSuffix, nonexistentLockCheck, DEFAULT_STALE_LOCK_TIMEOUT, timeout);
    }

    /**
     * Lock marker for a given file
     *
     * @param dataFile             file to lock
     * @param staleLockTime        the time (in milliseconds) after which the
     *                             lock can be considered stale.
     * @param nonexistentLockCheck set true to check file existence after lock establish
     * @param timeout              timeout in millis
     * @return marker if successful, otherwise <code>null</code>
     * @throws IOException
     */
    public static MarkerFile lock(File dataFile, boolean nonexistentLockCheck, long staleLockTime, long timeout)
            throws IOException {
        return lock(dataFile, null, nonexistentLockCheck, staleLockTime, timeout);
    }

    /**
     * Lock marker for a given file
     *
     * @param dataFile             file to lock
     * @param markerSuffix         suffix for lock marker, <code>null</code> for default
     * @param nonexistentLockCheck set true to check file existence after lock establish
     * @param staleLockTime        the time (in milliseconds) after which the
     *                             lock can be considered stale.
     * @param timeout              timeout in millis
     * @return marker if successful, otherwise <code>null</code>
     * @throws IOException
     */
    public static MarkerFile lock(File dataFile, String markerSuffix, boolean nonexistentLockCheck,
            long staleLockTime, long timeout) throws IOException {
        // Every call makes a fresh MarkerFile with its own stateLock, so two lock calls exclude
        // each other only through the marker file.
        MarkerFile lock = lockMarkerFor(dataFile, markerSuffix, staleLockTime);
        long now = System.currentTimeMillis();
        try {
            // -1 waits without limit. Otherwise the wait for the state mutex uses up part of the
            // timeout, and restTime is what remains.
            try (SafeCloseable mutex = timeout == -1 ? lock.lockState() : lock.lockState(timeout, TimeUnit.MILLISECONDS)) {
                long restTime = timeout == -1 ? -1 : now + timeout - System.currentTimeMillis();
                // Once the budget is used up, one attempt is still made without waiting.
                if (timeout == -1 || restTime > 0) {
                    if (!lock.doAcquire(restTime)) {
                        throw new TimeoutException();
                    }
                } else {
                    if (!lock.doTryAcquire()) {
                        throw new TimeoutException();
                    }
                }
                // The marker is released before returning null, so a missing data file never
                // leaves it behind.
                if (nonexistentLockCheck && !dataFile.isFile()) {
                    lock.doRelease();
                    return null;
                }
                return lock;
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Atomically acquire the lock; if already acquired, the lock
     * is not reacquired.
     * <p/>
     * This method will block indefinitely until the lock
     * has been acquired or the lock is determined to be stale.
     *
     * @throws InterruptedException if the acquisition attempt is interrupted.
     */
    public void acquire() throws IOException, InterruptedException {
        try {
            if (!doAcquire(-1)) {
                throw new IOException("acquire failed");
            }
        } catch (TimeoutException e) {
            throw new IOException("acquire failed", e);
        }
    }

    /**
     * Atomically acquire the lock within the given time limit,
     * unless already acquired.
     *
     * @param timeout the maximum time to wait for the lock.
     * @param unit    the time unit of the timeout argument.
     * @throws InterruptedException if the waiting thread is interrupted at any
     *                              time before or while waiting
     * @throws TimeoutException     if the wait timed out
     */
    public void acquire(long timeout, TimeUnit unit)
            throws IOException, InterruptedException, TimeoutException {
        // A null unit means the timeout is already in ms.
        acquire(unit == null ? timeout : unit.toMillis(timeout));
    }

    /**
     * Atomically acquire the lock within the given time limit,
     * unless already acquired.
     *
     * @param timeout the maximum time to wait for the lock, in milliseconds
     * @throws InterruptedException if the waiting thread is interrupted at any
     *                              time before or while waiting
     * @throws TimeoutException     if the wait timed out
     */
    public void acquire(long timeout)
            throws IOException, InterruptedException, TimeoutException {
        // -1 waits without limit.
        if (!doAcquire(timeout)) {
            throw new TimeoutException();
        }
    }

    /**
     * Tries to acquire the lock, waiting for the marker file to be deleted
     * until the timeout expires (-1 waits indefinitely).
     *
     * @param timeout the maximum time to wait for the lock.
     * @return true if the lock was acquired.
     * @throws InterruptedException if the waiting thread is interrupted at any
     *                              time before or while waiting.
     * @throws TimeoutException     if the wait timed out
     */
    private boolean doAcquire(long timeout)
            throws IOException, InterruptedException, TimeoutException {
        // Fast path: tryLock gives up at once if another thread holds the state mutex.
        if (tryAcquire()) {
            return true;
        }
        boolean acquired = false;
        // When the caller already holds stateLock, as inside lock(), each attempt goes straight to
        // the file. Otherwise the mutex is taken for each attempt.
        boolean forceLock = stateLock.isHeldByCurrentThread();

        final Path path = marker.toPath();
        final long waitUntil = timeout == -1 ? -1 : System.currentTimeMillis() + timeout;
        // Example: a timeout of 30 gives resolution 30, a timeout of 5000 gives 100.
        final long resolution = timeout == -1 ? -1 : Math.min(RESOLUTION, timeout);
        WatchKey watchKey = null;
        try (WatchService watcher = path.getFileSystem().newWatchService()) {
            // Any deletion in the parent directory wakes the waiter, not only the marker's, so the
            // loop simply tries again.
            watchKey = path.toAbsolutePath().getParent().register(watcher, StandardWatchEventKinds.ENTRY_DELETE);

            do {
                // Thread.interrupted clears the flag; it is set again so callers still see the
                // interruption.
                if (Thread.interrupted()) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedException();
                }
                if (forceLock) {
                    if (doTryAcquire()) {
                        return true;
                    }
                } else {
                    // wait for others lock owners to leave
                    try (SafeCloseable mutex = timeout == -1 ? doLockState() : doLockState(waitUntil - System.currentTimeMillis())) {
                        if (doTryAcquire()) {
                            return true;
                        }
                    }
                }
                if (Thread.interrupted()) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedException();
                }
            } while (waitForMarkerDeletion(watcher, waitUntil, resolution));
            // One last attempt after the deadline has passed.
            acquired = tryAcquire();
        } finally {
            if (watchKey != null) {
                watchKey.cancel();
            }
        }
        return acquired;
    }

    private boolean waitForMarkerDeletion(WatchService watcher, long waitUntil, long resolution)
            throws InterruptedException,IOException {
        // -1 means no deadline.
        long waitTime = waitUntil == -1 ? -1 : waitUntil - System.currentTimeMillis();
        if (waitUntil != -1 && waitTime <= 0) {
            return false;
        }
        // Capped at staleLockTimeout so a marker left by a dead owner is rechecked even without a
        // deletion event, and never below resolution. Example: stale 5000 with 50 ms left polls
        // 100 ms; with 20000 ms left it polls 5000 ms.
        waitTime = waitUntil == -1 ? staleLockTimeout : Math.min(staleLockTimeout, Math.max(waitTime, resolution));
        if (OSUtils.IS_OS_MAC_OSX) {
            // plain sleep instead of the watch service under OSX
            resolution = resolution == -1 ? RESOLUTION : resolution;
            // On macOS the loop sleeps for resolution (100 ms without a deadline), regardless of
            // waitTime.
            Thread.sleep(resolution);
        } else {
            try {
                // poll gives null on timeout. Either way the caller loops, and the deadline is
                // checked on the next call.
                WatchKey key = watcher.poll(waitTime, TimeUnit.MILLISECONDS);
                if (key != null) {
                    // drain and re-arm the key, or later deletions no longer wake the waiter
                    key.pollEvents();
                    key.reset();
                }
            } catch (ClosedWatchServiceException e) {
                throw new IOException(e);
            }
        }
        return true;
    }

    /**
     * Atomically release the lock.
     */
    public void release() throws IOException {
        try (LockCloseable mutex = doLockState()) {
            doRelease();
        }
    }

    /**
     * Does nothing when not acquired. A marker that is deleted now, or already gone, counts as
     * released; one that still exists makes release fail.
     */
    private void doRelease() throws IOException {
        assert stateLock.isHeldByCurrentThread();
        if (!acquired) {
            return;
        }
        if (marker.delete() || !checkMarkerFile()) {
            acquired = false;
            releasedCondition.signalAll();
        } else {
            throw new IOException("release failed");
        }
    }

    /**
     * SafeCloseable for state mutex
     *
     * @return closeable
     */
    public SafeCloseable lockState() throws IOException {
        final LockCloseable close = doLockState();
        return new SafeCloseable() {
            @Override
            public void close() {
                close.close();
            }
        };
    }

    /**
     * SafeCloseable for state mutex with timeout
     *
     * @return closeable
     */
    public SafeCloseable lockState(long timeout, TimeUnit unit) throws TimeoutException {
        final LockCloseable close = doLockState(unit == null ? timeout : unit.toMillis(timeout));
        return new SafeCloseable() {
            @Override
            public void close() {
                close.close();
            }
        };
    }

    private LockCloseable doLockState() throws IOException {
        try {
            return LockCloseable.lockInterruptibly(stateLock);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /**
     * -1 is fail-fast: no waiting at all. An interruption becomes a TimeoutException with the
     * cause attached, and the flag is restored.
     */
    private LockCloseable doLockState(long timeoutMillis) throws TimeoutException {
        try {
            LockCloseable closeable = timeoutMillis == -1 ?
                    // fail fast mode, do not wait for lock
                    LockCloseable.tryLock(stateLock) : LockCloseable.tryLock(stateLock, timeoutMillis, TimeUnit.MILLISECONDS);
            if (closeable == null) {
                throw new TimeoutException();
            }
            return closeable;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            TimeoutException timeoutException = new TimeoutException();
            timeoutException.initCause(e);
            throw timeoutException;
        }
    }

    /**
     * Checks the state of the lock.  Checks whether the lock has
     * been acquired but not yet released and the marker file still exists.
     */
    public boolean check() {
        try (LockCloseable mutex = doLockState()) {
            return doCheck();
        } catch (IOException e) {
            return false;
        }
    }

    private boolean doCheck() {
        assert stateLock.isHeldByCurrentThread();
        // Copied first because checkMarkerFile may clear the field. The copy lets the finally
        // block see that a vanished marker turned a held lock into a released one, and signal
        // waiters.
        boolean acquired = this.acquired;
        try {
            return acquired && checkMarkerFile();
        } finally {
            if (acquired && !this.acquired) {
                releasedCondition.signalAll();
            }
        }
    }

    private boolean checkMarkerFile() {
        boolean exists = marker.isFile();
        if (!exists) {
            acquired = false;
        }
        return exists;
    }

    /**
     * Acquire the lock if not already locked, and return true in
     * this case; otherwise return false
     */
    public boolean tryAcquire() throws IOException {
        boolean acquired = false;
        try (LockCloseable mutex = LockCloseable.tryLock(stateLock)) {
            acquired = mutex != null && doTryAcquire();
        }
        return acquired;
    }

    /**
     * A held lock whose marker still exists succeeds again, so the same object can reacquire.
     * createNewFile creates only if absent, which is what decides between processes.
     */
    private boolean doTryAcquire() throws IOException {
        assert stateLock.isHeldByCurrentThread();
        if (doCheck()) {
            return true;
        }
        boolean acquired = marker.createNewFile();
        if (!acquired) {
            long lastModified = marker.lastModified();
            // lastModified 0 means the file could not be read, and that is never treated as stale.
            // Example: with stale 1000, a marker last modified 60000 ms ago is deleted and created
            // afresh. The second createNewFile still decides who wins.
            if (lastModified != 0 && lastModified + staleLockTimeout < System.currentTimeMillis()) {
                marker.delete();
                acquired = marker.createNewFile();
            }
        }
        this.acquired = acquired;
        if (this.acquired) {
            acquiredCondition.signalAll();
        }
        return acquired;
    }

    /**
     * Is this lock currently acquired (locked)?
     */
    public boolean isAcquired() {
        // Returns the flag without looking at the marker file; check() also verifies the file.
        return acquired;
    }

    /**
     * Release the lock if currently acquired.
     */
    @Override
    public void close() throws IOException {
        try (LockCloseable mutex = doLockState()) {
            // Closing twice, or closing an unacquired marker, does nothing.
            if (isAcquired()) {
                doRelease();
            }
        }
    }

    /**
     * Holders doing long work must touch more often than staleLockTimeout, or other processes may
     * take the marker over as stale.
     */
    public boolean touch() throws IOException {
        return touch(System.currentTimeMillis());
    }

    public boolean touch(long lastModified) throws IOException {
        if (check()) {
            // Never moves the modification time backwards.
            lastModified = Math.max(marker.lastModified(), lastModified);
            if (!marker.setLastModified(lastModified)) {
                throw new IOException(
                        String.format("Failed to touch %s with time %s", marker.getAbsoluteFile(), lastModified));
            }
            return true;
        } else {
            return false;
        }
    }

    public Condition acquiredCondition() {
        return acquiredCondition;
    }

    public Condition releasedCondition() {
        return releasedCondition;
    }

    @Override
    public String toString() {
        // check() takes the state mutex and may clear acquired if the marker has vanished.
        return MessageFormat.format("MarkerFile[{0};{1};{2,date,yyyy-MM-dd HH:mm:ss:SSS}]",
                marker.getAbsolutePath(), check() ? "locked" : "unlocked", marker.lastModified());
    }
}
