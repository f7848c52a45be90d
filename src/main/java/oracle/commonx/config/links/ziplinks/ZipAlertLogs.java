/*
 * Exposes a static byte array through getBytes, which returns the array itself, not a copy.
 */
package oracle.commonx.config.links.ziplinks;

public class ZipAlertLogs {

    private ZipAlertLogs() {
    }

    public static byte[] getBytes() {
        return bytes;
    }

    // PKCS#12 keystore data
    private static final byte[] bytes = {};

}
