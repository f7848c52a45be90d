/*
 * Names the subdirectory used for each stage or area of a job, from setup and prechecks through
 * upgrade to postupgrade, unplug and non-CDB to PDB; val() returns the name unchanged.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public enum Directories {

    TEMP_DIR("temp"),
    /**
     * val() returns the literal text "<Number>" for this constant; nothing here substitutes a
     * value for it.
     */
    JOB_DIRECTORY("<Number>"),
    STATUS_DIR("status"),
    SETUP_DIR("setup"),
    CLONEPDB_DIR("clonepdb"),
    PREUPGRADE_DIR("preupgrade"),
    PRECHECKS_DIR("prechecks"),
    GRP_DIR("grp"),
    PREFIXUPS_DIR("prefixups"),
    DRAIN_DIR("drain"),
    DBUPGRADE_DIR("dbupgrade"),
    POSTCHECKS_DIR("postchecks"),
    POSTFIXUPS_DIR("postfixups"),
    POSTUPGRADE_DIR("postupgrade"),
    SYSUPDATES_DIR("sysupdates"),
    NONCDB_TO_PDB_DIR("noncdbtopdb"),
    UNPLUG_DIR("unplug");

    private final String value;

    Directories(final String value) {
        this.value = value;
    }

    public String val() {
        return value;
    }
}
