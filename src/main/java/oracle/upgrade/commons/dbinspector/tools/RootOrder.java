package oracle.upgrade.commons.dbinspector.tools;

/**
 * Whether a fixup must run in CDB$ROOT before the other containers of a CDB.
 */
public enum RootOrder {

    /** The fixup runs in every container at once. */
    NONE,
    /** The fixup runs in CDB$ROOT first, then in the other containers. */
    ROOTORDER,
    /** As ROOTORDER; application containers also follow their upgrade level. */
    APP;

    public boolean useOrdering() {
        // Every value but NONE orders the run, so a constant added here is ordered unless it is
        // NONE.
        return this != NONE;
    }
}
