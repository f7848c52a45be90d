package oracle.commons.pojo;

/**
 * The kind of work a job performs on its database (in-place upgrade, conversion, unplug/plug, ...).
 */
public interface CommonWorkOption {

    /**
     * @return whether the database is plugged into its target before the upgrade runs
     */
    boolean pluginBeforeUpgrade();

    /**
     * Each flag is its own method, so nothing here keeps two flags from both being true.
     */
    boolean isNonCDBConversion();

    boolean isUnplug();

    boolean isInPlaceUpgrade();

    boolean isSameVerPdb();

    boolean isPlugOperation();

    boolean isProactiveFixups();

    boolean isPdbUpgrade();

    boolean isUnplugRelocate();

    boolean isNoncdb2pdb();

    boolean isStandbyDeploy();

    boolean supportsRacRollingPatching();
}
