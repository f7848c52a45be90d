package oracle.upgrade.autoupgrade.utils.dbstate;

import static oracle.commons.context.Constants.CDBROOT;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.postupgrade.PostActions.PostStatus;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1513;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The state of the source database that the upgrade changes and the post-upgrade puts back: the
 * CONCURRENT statistics preference of each container. The source values are kept in the job
 * before the source is changed (OFF is set where it was on), and the post-upgrade step sets them
 * again in the target. For a CDB the root is kept under CDB$ROOT, for a non-CDB the database name
 * is the only key.
 */
public class DBState extends BackBone implements PostUpgradeStep {

    private static final String CONTEXT_KEY = "DB_STATE_CONCURRENT";
    private static final List<String> OFF_VALUES = Arrays.asList("OFF", "FALSE");

    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private PostStatus dbstateStatus = PostStatus.PENDING;
    private AutoUpgException dbstateException;

    public DBState(final int jobId, final UpgradeConfig upgcfg, final UpgLogger logger) {
        super(jobId);
        this.upgcfg = upgcfg;
        this.logger = logger;
    }

    /**
     * Keeps the CONCURRENT preference of each container of the source in the job and sets it OFF
     * where it is on.
     *
     * @throws UPG1513 when it cannot be set OFF
     */
    public void fixStateOnSource() throws AutoUpgException {
        final ExecuteSql source = ExecuteSql.execFromSource(logger, upgcfg);
        // LinkedHashMap keeps the root first and then the PDBs in list order, so they are set OFF
        // in that order.
        final Map<String, String> values = new LinkedHashMap<>();
        if (upgcfg.isCdb()) {
            // The root is queried with no container name and stored under CDBROOT.
            values.put(CDBROOT, getConcurrentValue(source, null));
            for (final String conName : upgcfg.getPdbNamesList(Stage.DRAIN)) {
                values.put(conName, getConcurrentValue(source, conName));
            }
        } else {
            // A non-CDB has a single entry, keyed by its database name.
            values.put(upgcfg.getDbName(), getConcurrentValue(source, null));
        }
        // All values are stored in the job before any is changed, so the post-upgrade step can put
        // them back even if setting OFF fails partway.
        addJobContext(CONTEXT_KEY, new HashMap<>(values));
        for (final Map.Entry<String, String> value : values.entrySet()) {
            // Values already OFF or FALSE are left alone. A value that could not be read is kept
            // as empty and, not being OFF or FALSE, is set OFF too. The first failure stops the
            // loop, leaving the earlier containers OFF.
            if (!OFF_VALUES.contains(value.getValue()) && !setConcurrentValue("OFF", source, value.getKey())) {
                throw new UPG1513(lang.txt("DBS_CONCURRENT_SET_ERR", "OFF", upgcfg.getDbName(), value.getKey()));
            }
        }
    }

    private String getConcurrentValue(final ExecuteSql sql, final String conName) {
        String concurrentValue = "";
        final String displayName = conName != null ? conName : "";
        try {
            // UPPER makes the result comparable with OFF_VALUES whatever case the database
            // returns.
            final List<String> rows = sql.quickSQL(conName, "SELECT UPPER(DBMS_STATS.GET_PREFS('CONCURRENT')) FROM dual;");
            // Only a single-row answer is taken; with any other row count, or on a SQL error, the
            // value stays empty.
            if (rows != null && rows.size() == 1) {
                concurrentValue = rows.get(0).trim();
            }
        } catch (SQLException e) {
            logger.warn(lang.entxt("DBS_CONCURRENT_PREF_ERR", upgcfg.getDbName(), displayName));
        }
        logger.info(lang.entxt("DBS_CONCURRENT_PREF", upgcfg.getDbName(), displayName, concurrentValue));
        return concurrentValue;
    }

    /**
     * @param key the container name, or the database name of a non-CDB
     */
    private boolean setConcurrentValue(final String newValue, final ExecuteSql sql, final String key) {
        // Maps the stored key back to a container: CDBROOT, and the name of a non-CDB, run with no
        // container name; a PDB name runs in that PDB.
        final String conName = upgcfg.isCdb() && !key.equals(CDBROOT) ? key : null;
        try {
            logger.info(lang.entxt("DBS_CONCURRENT_SET", upgcfg.getDbName(), key, newValue));
            sql.quickSQL(conName, "EXEC DBMS_STATS.SET_GLOBAL_PREFS('CONCURRENT', '" + newValue + "');");
            return true;
        } catch (SQLException e) {
            logger.warn(lang.entxt("DBS_CONCURRENT_SET_ERR", newValue, upgcfg.getDbName(), key));
            return false;
        }
    }

    /**
     * Sets the kept values again in the target; with nothing kept there is nothing to do.
     */
    @Override
    public void executeStep() throws AutoUpgException {
        final Optional<Map<String, String>> values = getJob().getJobContext(CONTEXT_KEY);
        // With nothing kept in the job there is nothing to put back, and the step counts as a
        // success.
        if (values.isEmpty()) {
            logger.info(lang.entxt("DBS_NOTHING_KEPT", upgcfg.getDbName()));
            dbstateStatus = PostStatus.SUCCESS;
            return;
        }
        final ExecuteSql target = ExecuteSql.execFromTarget(logger, upgcfg);
        for (final Map.Entry<String, String> value : values.get().entrySet()) {
            // a PDB plugged into the target CDB goes by its target name there
            final String key = StateUtils.translateName(upgcfg, value.getKey()).orElse(value.getKey());
            // Only containers whose source value was on are set back; those that were OFF or FALSE
            // were never changed.
            if (!OFF_VALUES.contains(value.getValue()) && !setConcurrentValue(value.getValue(), target, key)) {
                // The status and the exception are kept for getDetails and getENDetails before the
                // exception is thrown.
                dbstateStatus = PostStatus.FAILURE;
                dbstateException = new UPG1513(lang.txt("DBS_CONCURRENT_SET_ERR", value.getValue(), upgcfg.getDbName(), value.getKey()));
                throw dbstateException;
            }
        }
        dbstateStatus = PostStatus.SUCCESS;
    }

    @Override
    public String getMessage() {
        return lang.txt("DBS_POSTUPGRADE_MSG");
    }

    @Override
    public String getDetails() {
        // dbstateException is always set together with FAILURE, so it is not null here.
        final String details = dbstateStatus == PostStatus.FAILURE ? dbstateException.toString() : lang.txt("NONE");
        return lang.txt("DBS_POSTUPGRADE_DETAILS", lang.txt(dbstateStatus.name()), details);
    }

    @Override
    public String getENDetails() {
        final String details = dbstateStatus == PostStatus.FAILURE ? dbstateException.toString() : lang.entxt("NONE");
        return lang.entxt("DBS_POSTUPGRADE_DETAILS", lang.entxt(dbstateStatus.name()), details);
    }
}
