package oracle.commonx.config;

/**
 * Programs of a database home's bin directory that print a value of the home.
 */
public enum OhUtility {
    /**
     * Prints the home's ORACLE_BASE.
     */
    orabase,
    /**
     * Prints the home's ORACLE_BASE_CONFIG, where its dbs folder is (the home itself unless the home
     * is read-only).
     */
    orabaseconfig
}
