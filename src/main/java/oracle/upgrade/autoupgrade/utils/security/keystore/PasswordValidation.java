package oracle.upgrade.autoupgrade.utils.security.keystore;

/**
 * Outcome of trying a stored TDE password against the keystore of a database.
 */
public enum PasswordValidation {
    /** the password opened the keystore */
    VERIFIED,
    /** the keystore refused the password */
    INVALID,
    /** the keystore holds no password for the database */
    NO_PASSWORD_LOADED,
    /** the keystore of the database has no ewallet.p12 */
    EWALLET_FILE_DOES_NOT_EXIST,
    /** the type of the keystore offers no way to try the password */
    NO_VERIFICATION_POSSIBLE,
    /** trying the password failed for another reason */
    FAILURE
}
