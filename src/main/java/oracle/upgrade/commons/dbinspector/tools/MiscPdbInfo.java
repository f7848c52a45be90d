/*
 * Immutable snapshot of one container's block size, CON_ID, time zone, log mode, read-only flag,
 * edition, patch level, invalid objects and TDE use, built by MiscPdbTask.call from query results
 * kept as strings.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.io.Serializable;

/**
 * The Misc info data structure retrieve from the DB of an individual PDB
 *
 *
 */
public class MiscPdbInfo implements Serializable {
    private static final long serialVersionUID = 1715897004773186609L;
    public final String conName;
    public final String db_block_size;
    public final String conId;
    public final String tz;
    public final String logMode;
    public final String isReadOnly;
    public final String edition;
    public final String dbPatchLevel;
    public final invalid_objects_t invalidObjectDetails;
    public final boolean tdeUsage;

    /**
     * The parameters come in a different order from the fields: the patch level and invalid
     * objects precede the block size, so callers must match this order.
     */
    MiscPdbInfo(String conName,
                String dbPatchLevel,
                invalid_objects_t invalidObjectDetails,
                String db_block_size, String conId,
                String tz, String logMode, String isReadOnly,
                String edition,
                boolean tdeUsage)

    {
        this.conName = conName;
        this.dbPatchLevel = dbPatchLevel;
        this.invalidObjectDetails = invalidObjectDetails;
        this.db_block_size = db_block_size;
        this.conId = conId;
        this.tz = tz;
        this.logMode = logMode;
        this.isReadOnly = isReadOnly;
        this.edition = edition;
        this.tdeUsage = tdeUsage;
    }
}
