package de.ixveza.platform.commons;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * SafeCloseable for <code>java.util.concurrent.locks.Lock</code>
 */
public class LockCloseable implements SafeCloseable {
    private final Lock lock;

    public LockCloseable(Lock lock) {
        this.lock = lock;
    }

    public Lock getLock() {
        return lock;
    }

    @Override
    public void close() {
        // Unlocks without checking ownership: close once, from the holding thread.
        lock.unlock();
    }

    /**
     * Wrap the lock with SafeCloseable.
     *
     * @param lock
     * @return wrapped
     */
    public static LockCloseable wrap(Lock lock) {
        // Does not acquire; wrap only a lock already held.
        return new LockCloseable(lock);
    }

    /**
     * Acquire the lock and wrap with SafeCloseable.
     *
     * @param lock
     * @return wrapped
     */
    public static LockCloseable lock(Lock lock) {
        // Locked before wrapping, so a failed lock leaves nothing to release.
        lock.lock();
        return wrap(lock);
    }

    /**
     * Acquire the lock and wrap with SafeCloseable.
     *
     * @param lock
     * @return wrapped
     * @throws InterruptedException
     */
    public static LockCloseable lockInterruptibly(Lock lock) throws InterruptedException {
        lock.lockInterruptibly();
        return wrap(lock);
    }

    /**
     * Try to acquire lock and wrap with SafeCloseable in case of success
     *
     * @param lock
     * @return wrapped
     */
    public static LockCloseable tryLock(Lock lock) {
        if (lock.tryLock()) {
            return wrap(lock);
        }
        // Null when the lock is busy; try-with-resources skips close() on null, so callers must
        // check before the guarded work.
        return null;
    }

    /**
     * Try to acquire lock and wrap with SafeCloseable in case of success
     *
     * @param lock
     * @return wrapped
     * @throws InterruptedException
     */
    public static LockCloseable tryLock(Lock lock, long time, TimeUnit unit) throws InterruptedException {
        if (lock.tryLock(time, unit)) {
            return wrap(lock);
        }
        return null;
    }

}
