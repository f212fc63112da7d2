/*
 * Stores a client id as a 16-byte binary UUID in a file named model.cid inside a given directory.
 * Each read or write happens while holding a MarkerFile lock on that file, with a 1000 ms stale
 * timeout and a 1200 ms wait. safeCreateCid keeps an existing well-formed id or writes a fresh
 * random one, while the load and save methods only read or only overwrite. Failures are logged and
 * reported as null or as a no-op rather than thrown.
 */
package de.ixveza.platform.commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CidUtils {
    private static final Log log = LogFactory.getLog(CidUtils.class);
    /**
     * CIDfile name
     */
    public static final String CIDFILE_NAME = "model.cid";

    /**
     * @return new CID
     */
    public static String createNewCid() {
        return UUID.randomUUID().toString();
    }

    /**
     * @param cidFileDirectory
     * @return loaded CID
     */
    public static String loadGoogleAnalyticsCid(File cidFileDirectory) {
        File cidFile = getCidFile(cidFileDirectory);
        if (cidFile == null || !cidFile.canRead()) {
            return null;
        }
        // Passing true makes lock return null if the cid file disappeared before the lock was
        // taken; the canRead recheck covers the same race.
        try (MarkerFile lock = MarkerFile.lock(cidFile, true, 1000, 1200)) {
            if (lock == null || !cidFile.canRead()) {
                return null;
            }
            byte[] cid = Files.readAllBytes(cidFile.toPath());
            try {
                // A file whose length is not 16 bytes makes bytesToUuid throw, which is answered
                // with null.
                return bytesToUuid(cid);
            } catch (IllegalArgumentException e) {
                log.warn("Failed to save CID: unexpected format", e);
                return null;
            }
        } catch (Exception e) {
            log.warn("Failed to load CID from file", e);
            return null;
        }
    }

    /**
     * Create or load CID in one transaction
     *
     * @param cidFileDirectory
     * @return CID
     */
    public static String safeCreateCid(File cidFileDirectory) {
        File cidFile = getCidFile(cidFileDirectory);
        if (cidFile == null) {
            return null;
        }
        // Passing false lets the lock succeed even when the file does not exist yet, which
        // creation needs.
        try (MarkerFile lock = MarkerFile.lock(cidFile, false, 1000, 1200)) {
            if (cidFile.exists()) {
                byte[] cid = Files.readAllBytes(cidFile.toPath());
                // A file of any other length, for example 0 bytes or 36 bytes of text, is treated
                // as absent and overwritten with a new id.
                if (cid != null && cid.length == 16) {
                    return bytesToUuid(cid);
                }
            }
            ByteBuffer createdCid = ByteBuffer.wrap(uuidToBytes(createNewCid()));
            try (OutputStream out = new FileOutputStream(cidFile);
                    WritableByteChannel c = Channels.newChannel(out)) {
                c.write(createdCid);
            }
            // The result is rebuilt from the bytes just written, so it matches what a later load
            // reads back.
            return bytesToUuid(createdCid.array());
        } catch (IllegalArgumentException e) {
            log.warn("Failed to save CID: unexpected format", e);
        } catch (Exception e) {
            log.warn("Failed to save CID to file", e);
        }
        return null;
    }

    public static void saveGoogleAnalyticsCid(File cidFileDirectory, String googleAnalyticsCid) {
        File cidFile = getCidFile(cidFileDirectory);
        if (cidFile == null) {
            return;
        }
        ByteBuffer bytes;
        try {
            // Parsing before locking means a malformed string such as "abc" never truncates the
            // existing file.
            bytes = ByteBuffer.wrap(uuidToBytes(googleAnalyticsCid));
        } catch (IllegalArgumentException e) {
            log.warn("Failed to save CID: unexpected format", e);
            return;
        }
        // The lock is opened first and so closed last, after the stream is closed, keeping the
        // whole write inside the lock.
        try (MarkerFile lock = MarkerFile.lock(cidFile, false, 1000, 1200);
                OutputStream out = new FileOutputStream(cidFile);
                WritableByteChannel c = Channels.newChannel(out)) {
            c.write(bytes);
        } catch (Exception e) {
            log.warn("Failed to save CID to file", e);
        }
    }

    public static File getCidFile(File cidFileDirectory) {
        // Null means the path is missing or is not a directory; every caller treats that as
        // nothing to do.
        if (!cidFileDirectory.isDirectory()) {
            return null;
        }
        return new File(cidFileDirectory, CIDFILE_NAME);
    }

    /**
     * Big-endian layout: the most significant 64 bits fill bytes 0–7 and the least significant
     * fill bytes 8–15; fromString throws IllegalArgumentException on malformed input.
     */
    public static byte[] uuidToBytes(String cid) {
        UUID uuid = UUID.fromString(cid);
        byte[] uuidBytes = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(uuidBytes);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return uuidBytes;
    }

    public static String bytesToUuid(byte[] bytes) {
        // Reverses uuidToBytes with the same byte order, so a round trip returns the canonical
        // lowercase form of the input.
        if (bytes.length != 16)
            throw new IllegalArgumentException();

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        long high = byteBuffer.getLong();
        long low = byteBuffer.getLong();
        UUID uuid = new UUID(high, low);
        return uuid.toString();
    }

}
