package oracle.upgrade.commons.dbinspector.tools;

/**
 * How a fixup shares its container with the other fixups.
 */
public enum ExecutionMode {

    /** Only one such fixup runs in a container at a time. */
    EXCLUSIVE,
    /** The fixup runs alongside the others. */
    SHARED
}
