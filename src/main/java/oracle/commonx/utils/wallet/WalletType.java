package oracle.commonx.utils.wallet;

import java.util.Arrays;

/**
 * Type of a database keystore as opened in memory, the WALLET_TYPE column of v$encryption_wallet
 * (empty before 12.1).
 */
public enum WalletType {
    PASSWORD,
    AUTOLOGIN,
    LOCAL_AUTOLOGIN,
    UNKNOWN;

    /**
     * True for AUTOLOGIN and LOCAL_AUTOLOGIN only. The empty value returned before 12.1 maps to
     * UNKNOWN and counts as not autologin.
     */
    public boolean isAutoLogin() {
        return this == AUTOLOGIN || this == LOCAL_AUTOLOGIN;
    }

    /**
     * The type of the given column value, ignoring case and blanks; UNKNOWN for any other value.
     */
    public static WalletType getEnumFromValue(final String value) {
        // A null value throws in trim.
        return Arrays.stream(values()).filter(t -> t.name().equalsIgnoreCase(value.trim())).findFirst().orElse(UNKNOWN);
    }
}
