package oracle.commonx.utils.wallet;

import java.util.Arrays;

/**
 * Type of the root of a database keystore, the WRL_TYPE column of v$encryption_wallet.
 */
public enum WrlType {
    /**
     * FILE, HSM and OKV allow verification. ASM does not, and neither does UNKNOWN, so an
     * unrecognised type never has a stored password tried against it.
     */
    FILE(true),
    ASM(false),
    HSM(true),
    OKV(true),
    UNKNOWN(false);

    /**
     * True when a stored password can be tried against the keystore.
     */
    private final boolean verificationPossible;

    WrlType(final boolean verificationPossible) {
        this.verificationPossible = verificationPossible;
    }

    public boolean isVerificationPossible() {
        return verificationPossible;
    }

    /**
     * The type of the given column value, ignoring case and blanks; UNKNOWN for any other value.
     */
    public static WrlType getEnumFromValue(final String value) {
        // A null value throws in trim. An empty value gives UNKNOWN.
        return Arrays.stream(values()).filter(t -> t.name().equalsIgnoreCase(value.trim())).findFirst().orElse(UNKNOWN);
    }
}
