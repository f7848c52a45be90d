package oracle.commonx.pojos.pojos;

import java.util.Optional;

/**
 * This enum defines as types the roles of a database
 */
public enum DatabaseRole {

    SNAPSHOT_STANDBY("SNAPSHOT STANDBY"),

    LOGICAL_STANDBY("LOGICAL STANDBY"),

    PHYSICAL_STANDBY("PHYSICAL STANDBY"),

    PRIMARY("PRIMARY"),

    FAR_SYNC("FAR SYNC");

    private String columnVal;

    /**
     * Constructor
     *
     * @param role Database role
     */
    DatabaseRole(String role) {
        this.columnVal = role;
    }

    /**
     * @param dbRole Role in capital letters, all words concatenated with spaces.
     * @return Respective database role or an empty Optional.
     */
    public static Optional<DatabaseRole> getRole(String dbRole) {
        // The match is exact and case sensitive, for example "PHYSICAL STANDBY"; null and unknown
        // text both give an empty Optional.
        DatabaseRole role;
        if (dbRole == null) {
            role = null;
        } else if (dbRole.equals(SNAPSHOT_STANDBY.columnVal)) {
            role = SNAPSHOT_STANDBY;
        } else if (dbRole.equals(LOGICAL_STANDBY.columnVal)) {
            role = LOGICAL_STANDBY;
        } else if (dbRole.equals(PHYSICAL_STANDBY.columnVal)) {
            role = PHYSICAL_STANDBY;
        } else if (dbRole.equals(PRIMARY.columnVal)) {
            role = PRIMARY;
        } else if (dbRole.equals(FAR_SYNC.columnVal)) {
            role = FAR_SYNC;
        } else {
            role = null;
        }

        return Optional.ofNullable(role);
    }
}
