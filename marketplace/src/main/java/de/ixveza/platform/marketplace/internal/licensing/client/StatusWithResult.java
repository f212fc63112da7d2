/*
 * An Eclipse Status tagged with the licensing plugin id that also carries an untyped result
 * object, which callers read back by naming the class they expect.
 */
package de.ixveza.platform.marketplace.internal.licensing.client;

import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.platform.marketplace.licensing.client.LicensingPlugin;

import java.util.logging.Level;

import org.eclipse.core.runtime.Status;

public class StatusWithResult extends Status {

  private Object result;

  public StatusWithResult(int severity, Object result) {
    super(severity, LicensingPlugin.PLUGIN_ID, "");
    this.result = result;
  }

  public StatusWithResult(int severity, String message, Object result) {
    super(severity, LicensingPlugin.PLUGIN_ID, message);
    this.result = result;
  }

  /**
   * Returns null both when the stored result is null and when it is not an instance of the
   * requested class; the failed cast is logged at FINER.
   */
  public <T> T getResult(Class<T> resultClass) {
    try {
      return resultClass.cast(result);
    } catch (Exception e) {
      LogManager.get().log(Level.FINER, "Unexcepted class", e);
      return null;
    }
  }

}
