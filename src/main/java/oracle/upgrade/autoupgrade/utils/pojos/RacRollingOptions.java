package oracle.upgrade.autoupgrade.utils.pojos;

public enum RacRollingOptions {

    REQUIRED,

    AUTO,

    /**
     * Do not perform rolling patches
     */
    DISABLED,

    /**
     * Keep Going. Don't stop. Do the work
     */
    FORCE;

    /**
     * Only REQUIRED and FORCE perform rolling patching; AUTO and DISABLED return false.
     */
    public boolean isPerformingRacRollingPatching() {
        return this == REQUIRED || this == FORCE;
    }
}
