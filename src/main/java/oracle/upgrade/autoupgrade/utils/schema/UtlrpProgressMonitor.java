package oracle.upgrade.autoupgrade.utils.schema;

import java.sql.SQLException;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;

/**
 * Follows the recompilation of a container (rdbms/admin/utlrp.sql) by the number of its objects
 * still to be recompiled.
 */
public class UtlrpProgressMonitor {

    /**
     * Objects that are invalid or need to be compiled again.
     */
    private static final String OBJECTS_TO_COMPILE = "SELECT COUNT(*) FROM SYS.OBJ$ WHERE STATUS IN (4, 5, 6);";

    private final Language lang = Language.getInstance();
    private final ExecuteSql sql;
    private final String conName;
    private final UpgLogger logger;
    /**
     * Starts at the largest long so that the first count made always shows progress.
     */
    private long lastObjCount = Long.MAX_VALUE;

    public UtlrpProgressMonitor(final ExecuteSql sql, final String conName, final UpgLogger logger) {
        this.sql = sql;
        this.conName = conName;
        this.logger = logger;
    }

    /**
     * Counts the objects to compile again.
     *
     * @return true when fewer are left than at the last count
     */
    public boolean hasProgress() {
        try {
            // A reply that is not a number is treated as a failed count.
            final long count = Long.parseLong(sql.simpleQuery(conName, OBJECTS_TO_COMPILE).trim());
            final boolean progress = count < lastObjCount;
            // The count is stored even when it did not fall, so progress is measured against the
            // latest count and not the lowest.
            lastObjCount = count;
            return progress;
        } catch (SQLException | NumberFormatException e) {
            logger.info(lang.entxt("UPM_COUNT_FAILED", conName, e.getMessage()));
            // A failed count reports no progress and keeps the previous count.
            return false;
        }
    }

    /**
     * @return the objects left at the last count, Long.MAX_VALUE when none was made
     */
    public long getLastObjCount() {
        return lastObjCount;
    }

    /**
     * Forgets the last count.
     */
    public void reset() {
        lastObjCount = Long.MAX_VALUE;
    }
}
