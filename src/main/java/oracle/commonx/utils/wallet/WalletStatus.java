package oracle.commonx.utils.wallet;

import java.util.Arrays;

/**
 * Status of a database keystore, the STATUS column of v$encryption_wallet.
 */
public enum WalletStatus {
    OPEN,
    CLOSED,
    NOT_AVAILABLE,
    OPEN_NO_MASTER_KEY,
    OPEN_UNKNOWN_MASTER_KEY_STATUS,
    UNDEFINED;

    /**
     * @return whether the keystore is open, with or without a master key
     */
    public boolean isOpen() {
        // True only for the three statuses that start with OPEN. CLOSED, NOT_AVAILABLE and
        // UNDEFINED count as not open.
        return this == OPEN || this == OPEN_NO_MASTER_KEY || this == OPEN_UNKNOWN_MASTER_KEY_STATUS;
    }

    /**
     * The status of the given column value, ignoring case and blanks; UNDEFINED for any other value.
     */
    public static WalletStatus getEnumFromValue(final String value) {
        // A null value throws in trim. A value written with spaces instead of underscores, such as
        // "open no master key", gives UNDEFINED.
        return Arrays.stream(values()).filter(s -> s.name().equalsIgnoreCase(value.trim())).findFirst().orElse(UNDEFINED);
    }
}
