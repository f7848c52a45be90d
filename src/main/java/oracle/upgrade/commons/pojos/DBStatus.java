/*
 * Maps a database status text to a constant; null and any unrecognised text fall back to CLOSED.
 */
package oracle.upgrade.commons.pojos;

public enum  DBStatus {
    CLOSED("CLOSED"),
    STARTED("STARTED"),
    MOUNTED("MOUNTED"),
    OPEN("OPEN"),
    OPEN_MIGRATE("OPEN MIGRATE");

    private final String columnVal;

    DBStatus(String columnVal) {
        this.columnVal = columnVal;
    }

    public String getColumnVal() {
        return columnVal;
    }

    /**
     * OPEN_MIGRATE counts as open along with OPEN; STARTED and MOUNTED do not.
     */
    public boolean isOpen() {
      return this == OPEN || this == OPEN_MIGRATE; 
    }

    /**
     * The match is exact, so "OPEN MIGRATE" gives OPEN_MIGRATE but "OPEN_MIGRATE" gives CLOSED.
     */
    public static DBStatus getStatus(String dbStatus) {
        if (dbStatus == null || dbStatus.equals(CLOSED.columnVal)) {
            return CLOSED;
        }else if (dbStatus.equals(STARTED.columnVal)) {
            return STARTED;
        } else if (dbStatus.equals(MOUNTED.columnVal)){
            return MOUNTED;
        } else if (dbStatus.equals(OPEN.columnVal)){
            return OPEN;
        } else if (dbStatus.equals(OPEN_MIGRATE.columnVal)){
            return OPEN_MIGRATE;
        } else {
            return CLOSED;
        }
    }
}
