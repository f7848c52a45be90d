package oracle.upgrade.commons.dbinspector.tools;

/**
 * The enum describing the different fixup stages. This decide when the fixup is
 * triggered, in the PREUPGRADE, POSTUPGRADE or VALIDATION stage
 *
 */
public enum FixupStage {

    /**
     * Chooses when a fixup runs; only these three stages exist.
     */
    PRE, POST, VALIDATION

}
