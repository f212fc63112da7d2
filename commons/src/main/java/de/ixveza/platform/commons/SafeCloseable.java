/*
 * Narrows Closeable.close so it declares no checked exception. SimpleCloseable runs doClose and
 * passes any failure to handleException, which by default rethrows runtime exceptions and wraps
 * checked ones in RuntimeException.
 */
package de.ixveza.platform.commons;

import java.io.Closeable;

public interface SafeCloseable extends Closeable {
	void close();

	abstract class SimpleCloseable implements SafeCloseable {

		@Override
		public void close() {
			try {
				doClose();
			} catch (RuntimeException ex) {
				handleException(ex);
			} catch (Exception ex) {
				handleException(ex);
			}
		}

		protected abstract void doClose() throws Exception;

		protected void handleException(RuntimeException ex)
				throws RuntimeException {
			throw ex;
		}

		protected void handleException(Exception ex) throws RuntimeException {
			throw new RuntimeException(ex);
		}
	}
}
