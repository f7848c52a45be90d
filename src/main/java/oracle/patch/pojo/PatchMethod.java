package oracle.patch.pojo;

/**
 * How a home is patched: OUTOFPLACE installs the patches into a new home, to which the database
 * then moves.
 */
public enum PatchMethod {
    /**
     * The only method; no in-place patching is defined here.
     */
    OUTOFPLACE
}
