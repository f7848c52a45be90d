package oracle.commonx.config;

/**
 * Programs of a database home's bin directory that print a value of the home.
 */
public enum OhUtility {
    /**
     * Prints the home's ORACLE_BASE.
     */
    orabase
}
