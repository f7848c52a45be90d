package oracle.commonx.utils.wallet;

/**
 * Kind of a database keystore as derived from its type and files, see KeyStoreDetails.getDerivedStatus.
 */
public enum KeyStoreStatus {
    /**
     * NO_FILES means a FILE or ASM root with neither wallet file present.
     */
    NO_FILES,
    PASSWORD_KEYSTORE,
    AUTOLOGIN_KEYSTORE,
    UNSUPPORTED_TYPE
}
