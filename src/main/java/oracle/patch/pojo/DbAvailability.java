package oracle.patch.pojo;

/**
 * Whether the database stays available while it is patched.
 */
public enum DbAvailability {
    /**
     * The only value: the database is offline while it is patched.
     */
    OFFLINE
}
