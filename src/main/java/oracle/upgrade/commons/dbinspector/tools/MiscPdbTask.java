/*
 * Gathers miscellaneous facts about one container into a MiscPdbInfo and runs as a Callable. call
 * issues queries through ExecuteSql against the container name resolved for the current stage,
 * reads the edition and patch list from the configuration, and builds the result in one step.
 * Invalid-object counts and per-owner lists come from getInvalidObjectMap, the newest patch
 * description from getDbPatchInfo and the TDE flag from isTdeInUse. SQL and CommonException
 * failures from any step propagate out of call, so no partial MiscPdbInfo is returned.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.commons.boot.BootSettings;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.sql.ExecuteSql;

/**
 * The task to retrieve internal data about the Container.
 *
 */
public class MiscPdbTask<CONFIG extends CommonConfig>
        implements Callable<MiscPdbInfo> {
    private final String conName;
    private final CONFIG config;
    private final UpgLogger logger;
    private final ExecuteSql sql;
    private final Language lang = Language.getInstance();

    MiscPdbTask(Container container,
                CONFIG config, UpgLogger logger,
                ExecuteSql sql) {
        // The container is named as BootSettings resolves it for the current stage, and the
        // container-specific queries below target that name.
        this.conName = BootSettings.getOptions()
                .getPdbNameBasedOnCurrentStage(config, container);
        this.config = config;
        this.logger = logger;
        this.sql = sql;
    }

    @Override
    public MiscPdbInfo call() throws SQLException, CommonException {
        // The database block size
        final String query_db_block_size_sql =
                "SELECT value FROM sys.v$parameter WHERE name = 'db_block_size';";
        // The block size stays a string as returned by the query.
        String db_block_size = sql.simpleQuery(conName, query_db_block_size_sql);

        // The CON_ID of this PDB.
        String conId = Utilities.getConID(config, sql, conName);

        // Get TimeZone
        String tz = Utilities.getTimeZone(logger, sql, conName);

        // Get the database log mode
        String logMode = Utilities.getDBLogMode(logger, sql);

        // Read only database
        String isReadOnly = Utilities.getDB_is_readonly(logger, sql, conName);

        // edition
        String edition = config.getDbEdition().getPrefix();

        // DB Patch version
        String db_patch_level_var = getDbPatchInfo();

        // Now get the information about invalid objects in the PDB
        invalid_objects_t invalidObjectMap = getInvalidObjectMap();

        //
        // See if TDE is currently in use in this PDB
        //
        boolean tdeInUse = isTdeInUse(conName);

        // Arguments follow the constructor's order, with the patch level before the invalid-object
        // data and the block size.
        return new MiscPdbInfo(conName, db_patch_level_var,
                invalidObjectMap,
                db_block_size, conId,
                tz, logMode, isReadOnly, edition,
                tdeInUse);

    }

    private invalid_objects_t getInvalidObjectMap()
            throws SQLException {
        // The number of invalid ORACLE maintained objects
        final String oraQuery =
                "select count(*) from sys.dba_invalid_objects where oracle_maintained='Y';";
        String oraResult = sql.simpleQueryNoError(conName, oraQuery);
        // A null count from the no-error query becomes 0; a non-numeric value would throw
        // NumberFormatException.
        int inv_ora_obj_cnt = (oraResult != null) ? Integer.parseInt(oraResult) : 0;

        // The number of invalid USER objects
        final String userQuery =
                "select count(*) from sys.dba_invalid_objects where oracle_maintained='N';";
        String userResult = sql.simpleQueryNoError(conName, userQuery);
        int inv_usr_obj_cnt = (userResult != null) ? Integer.parseInt(userResult) : 0;

        //
        // Information about Invalid ORACLE maintained objects
        //
        List<inv_objs_by_owner_t> inv_ora_objs_by_owners = new ArrayList<>();
        // Each row joins owner and count with :_:, so SYS:_:12 splits into owner SYS and count 12;
        // owners counted here have both bits of 384 (128 and 256) set in user$.spare1.
        final String oraGroupQuery = "select owner || ':_:' || count(*) " +
                "" +
                "" +
                "from sys.dba_invalid_objects, sys.user$ u " +
                "where owner = u.name and bitand(u.spare1, 384) = 384 " +
                "group by owner order by owner;";
        for (String row : sql.quickSQL(conName, oraGroupQuery)) {
            String[] columns = row.split(":_:");
            inv_ora_objs_by_owners.add(new inv_objs_by_owner_t(columns[0], Long.parseLong(columns[1])));
        }

        //
        // Information about Invalid USER objects
        //
        List<inv_objs_by_owner_t> inv_usr_objs_by_owners = new ArrayList<>();
        // The complementary grouping keeps owners whose bitand(spare1, 384) is anything but 384,
        // so no owner appears in both lists.
        final String userGroupQuery = "select owner || ':_:' || count(*) " +
                "" +
                "from sys.dba_invalid_objects, sys.user$ u " +
                "where owner = u.name and bitand(u.spare1, 384) <> 384 " +
                "group by owner order by owner;";
        for (String row : sql.quickSQL(conName, userGroupQuery)) {
            String[] columns = row.split(":_:");
            inv_usr_objs_by_owners.add(new inv_objs_by_owner_t(columns[0], Long.parseLong(columns[1])));
        }
        // The totals come from the oracle_maintained column, while the per-owner lists are split
        // by the spare1 bits.
        return new invalid_objects_t(inv_ora_obj_cnt, inv_usr_obj_cnt,
                inv_ora_objs_by_owners, inv_usr_objs_by_owners);

    }

    private String getDbPatchInfo() {
        logger.info(lang.entxt("START"));
        // Sorting by action time descending and taking the first gives the most recent patch's
        // description; with no patches for the container the localized UNKNOWN_ text is returned.
        final String db_patch_level_var = config.getPatches()
                .values(conName).stream()
                .sorted(Comparator
                        .comparing(PatchRecord::getAction_time)
                        .reversed()
                ).map(PatchRecord::getDescription).findFirst()
                .orElse(lang.txt("UNKNOWN_"));
        logger.info(lang.entxt("CLR_DB_PATCH", conName, db_patch_level_var));
        logger.info(lang.entxt("END"));
        return db_patch_level_var;
    }

    /**
     * The parameter shadows the field; call passes the field's value.
     */
    private boolean isTdeInUse(String conName) throws SQLException {
        // Adds the counts of encrypted tablespaces, encrypted columns and ENC$ rows for owners 100
        // and 101, so any one of them being non-zero marks TDE as in use.
        final String tdeQuery = String.join(" ", "SELECT (T1.A + T2.B + T3.C)",
                "    FROM   (SELECT count(*) A",
                "            FROM SYS.DBA_TABLESPACES",
                "            WHERE UPPER(ENCRYPTED) = 'YES') T1,",
                "           (SELECT count(*) B",
                "            FROM SYS.DBA_ENCRYPTED_COLUMNS) T2,",
                "           (SELECT count(*) C",
                "           FROM SYS.ENC$ WHERE OWNER# IN (100,101)) T3;");
        String tdeResult = sql.simpleQuery(conName, tdeQuery);
        // Counts of 0, 3 and 0 sum to 3, giving true; a null or non-numeric result throws
        // NumberFormatException.
        boolean tdeInUse = Integer.parseInt(tdeResult) != 0;
        return tdeInUse;
    }
}
