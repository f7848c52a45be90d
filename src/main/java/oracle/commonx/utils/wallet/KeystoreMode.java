package oracle.commonx.utils.wallet;

import java.util.Arrays;

/**
 * Keystore mode of a container, the KEYSTORE_MODE column of v$encryption_wallet: a PDB either
 * shares the keystore of the root (UNITED) or has its own (ISOLATED).
 */
public enum KeystoreMode {
    NONE,
    UNITED,
    ISOLATED;

    /**
     * The mode of the given column value, ignoring case and blanks; NONE for any other value.
     */
    public static KeystoreMode getEnumFromValue(final String value) {
        // The value must not be null, because trim throws on it. An empty or unknown value gives
        // NONE.
        return Arrays.stream(values()).filter(m -> m.name().equalsIgnoreCase(value.trim())).findFirst().orElse(NONE);
    }
}
