package oracle.upgrade.autoupgrade.utils.wallet;

/**
 * Parameters of the sqlnet.ora file, each with its name in the file.
 */
public enum SqlnetParam {
    /**
     * Lookups match only if the name is upper-case, because SqlNetFile keys its definitions by the
     * upper-cased names.
     */
    SQLNET_WALLET_OVERRIDE("SQLNET.WALLET_OVERRIDE"),
    WALLET_LOCATION("WALLET_LOCATION"),
    ENCRYPTION_WALLET_LOCATION("ENCRYPTION_WALLET_LOCATION"),
    SQLNET_AUTHENTICATION_SERVICES("SQLNET.AUTHENTICATION_SERVICES"),
    SSL_VERSION("SSL_VERSION");

    private final String val;

    SqlnetParam(final String val) {
        this.val = val;
    }

    public String val() {
        return val;
    }
}
