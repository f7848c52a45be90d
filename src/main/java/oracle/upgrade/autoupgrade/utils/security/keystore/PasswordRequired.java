package oracle.upgrade.autoupgrade.utils.security.keystore;

/**
 * Whether a container needs its TDE keystore password from the keystore of the utility.
 */
public enum PasswordRequired {
    /** TDE is in use and its keystore password must be loaded */
    YES,
    /** TDE is in use, but the database holds the password in its external store */
    NO,
    /** TDE is neither in use nor set up */
    NO_TDE,
    /** the container could not be analyzed */
    UNKNOWN
}
