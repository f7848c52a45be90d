package oracle.upgrade.autoupgrade.dbupgrade;

/**
 * Names of the operations that the runs of a database upgrade report for a container.
 */
public final class DbUpgThreads {

    /**
     * The catalog upgrade of the container runs.
     */
    public static final String UPGRADE_RUNNING = "UPGRADE";

    /**
     * The recompilation of the invalid objects of the container runs.
     */
    public static final String COMPILE_RUNNING = "COMPILE";

    /**
     * Holds constants only, so it cannot be created.
     */
    private DbUpgThreads() {
    }
}
