package oracle.commons.aru.metadata;

/**
 * A release of a product on the update service: the database release and the patch tool release
 * whose patches are looked up.
 */
public enum AruRelease
{
    /**
     * Constant names write release numbers with underscores instead of dots.
     */
    ORACLE_DB_19_0_0_0_0,
    OPATCH_19_0_0_0_0
}
