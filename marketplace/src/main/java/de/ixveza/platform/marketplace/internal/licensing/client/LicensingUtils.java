package de.ixveza.platform.marketplace.internal.licensing.client;

import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class LicensingUtils {
  private static final String LICENSING_UUID = "uuid";

  private String sessionUUID;

  /**
   * Extracts the user UUID from the system preferences, creating and storing
   * one if the preference node has none. If the preference node is missing or
   * cannot be accessed, a session UUID is generated and used throughout the
   * current session.
   *
   * @return user or session UUID
   */
  public String getOrCreateUserUUID() {
    try {
      Preferences userRoot = Preferences.userRoot();
      // Must be read before node(), because node() creates a missing node. Checking afterwards
      // would always report it as present.
      boolean nodeExists = userRoot.nodeExists("de/ixveza/marketplace");
      Preferences licenseNode = userRoot.node("de/ixveza/marketplace");

      if (nodeExists && licenseNode != null) {
        String uuid = licenseNode.get(LICENSING_UUID, null);
        if (uuid != null) {
          return uuid;
        } else {
          // The node exists but has no UUID yet, so one is generated and stored. Later calls then
          // return that value.
          uuid = createUserUUID();
          licenseNode.put(LICENSING_UUID, uuid);
          return uuid;
        }
      }

      LogManager.get().log(Level.FINER, "No marketplace license preference node found.");
      return getSessionUUID();
    } catch (BackingStoreException e) {
      LogManager.get().log(Level.SEVERE, "Failed to access system preferences", e);
      return getSessionUUID();
    }
  }

  /**
   * Created lazily on first use and reused for the rest of this instance's life.
   */
  private String getSessionUUID() {
    if (sessionUUID == null) {
      sessionUUID = createUserUUID();
    }
    return sessionUUID;
  }

  private String createUserUUID() {
    try {
      StringBuilder sb = new StringBuilder(UUID.randomUUID().toString());

      // Append the hex values of the first 3 bytes of the MD5 hashed user name.
      String userName = System.getProperty("user.name");
      byte[] chkSum = MessageDigest.getInstance("MD5").digest(userName.getBytes("UTF8"));
      for (int i = 0; i < 3; i++) {
        // Maps the signed byte to 0..255, e.g. -1 becomes 255, giving "ff". toHexString drops
        // leading zeros, so 10 gives "a" and the suffix is 3 to 6 characters.
        int val = chkSum[i] + (chkSum[i] >= 0 ? 0 : 256);
        sb.append(Integer.toHexString(val));
      }

      return sb.toString();
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }
}
