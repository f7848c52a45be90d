package oracle.upgrade.autoupgrade.utils.pojos;

import static oracle.upgrade.autoupgrade.boot.AutoUpgMain.settings;
import static oracle.upgrade.autoupgrade.postupgrade.PostActions.PostStatus.FAILURE;
import static oracle.upgrade.autoupgrade.postupgrade.PostActions.PostStatus.PENDING;
import static oracle.upgrade.autoupgrade.postupgrade.PostActions.PostStatus.SUCCESS;
import static oracle.upgrade.commons.context.AppContext.lang;
import static oracle.commons.context.Constants.ERROR1513;
import static oracle.commons.context.Constants.ERROR1514;
import static oracle.commons.context.Constants.ERROR1708;
import static oracle.commons.context.Constants.ERROR1709;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.postupgrade.PostActions.PostStatus;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.commons.utils.schema.Parameters;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * POJO which represents the state of the database on source. This object is serialized
 * on source before taking changes in the source database.
 * It records the initial state of the database on the source, and in postupgrade it
 * restores that state on the target database.
 */
public class DBState implements Serializable, PostUpgradeStep {
    /** Generated serial UID **/
    private static final long serialVersionUID = -7081792755205588654L;

    /**
     * Maps a container name to its CONCURRENT preference as read on source. For a CDB the root is
     * stored under "CDB$ROOT"; for a non-CDB the database name is the only key.
     */
    private final Map<String, String> concurrentStats = new HashMap<>();
    private final UpgradeConfig upgcfg;
    /**
     * Transient fields are not serialized; deserialize restores them, because the logger is not
     * serializable and the status belongs to the current run.
     */
    private transient UpgLogger logger;
    private transient PostStatus dbstateStatus;
    private transient  AutoUpgException dbstateException;

    /** Reference for DBState object on source.
     * @param upgcfg Upgrade configuration
     * @param logger Logger instance
     */
    public DBState(UpgradeConfig upgcfg, UpgLogger logger) {
        // used on source, to make decision about DBState fix and restore
        this.upgcfg = upgcfg;
        this.logger = logger;

        ExecuteSql source= ExecuteSql.execFromSource(logger, upgcfg);
        if (upgcfg.isCdb())
        {
            // The null container name makes the query run against the root.
            this.concurrentStats.put("CDB$ROOT", getConcurrentValue(source, upgcfg.getDbName(), null));
            for(String conName: upgcfg.getPdbNamesList())
                this.concurrentStats.put(conName, getConcurrentValue(source, upgcfg.getDbName(), conName));
        }
        else
            this.concurrentStats.put(upgcfg.getDbName(),getConcurrentValue(source, upgcfg.getDbName(), null));

        dbstateStatus = PENDING;
    }

    /** DBState without a saved state; it reports itself as failed because the serialized state could not be read. */
    public DBState() {
        upgcfg=null;
        dbstateStatus = FAILURE;
        dbstateException = new AutoUpgException(ERROR1514);
    }
    /**
     * Quick check to get CONCURRENT statistic preference from container or cdb
     * @param db Execute SQL class handle
     * @param dbName Database name
     * @param conName Container name
     * @return concurrent value
     */
    private String getConcurrentValue(ExecuteSql db, String dbName, String conName)
    {
        String concurrentValue ="";
        String displayName = conName!=null?conName:"";
        try {
            // An empty string is kept when the query fails or does not return exactly one row.
            // Such a value is not OFF or FALSE, so it gets fixed on source and then restored as an
            // empty string on target.
            List<String> queryList =db.quickSQL(conName, "SELECT UPPER(DBMS_STATS.GET_PREFS('CONCURRENT')) FROM dual;");
            if (queryList != null && queryList.size()==1)
                concurrentValue=queryList.get(0);
        } catch (SQLException e) {
            logger.warn(lang.entxt("DBS_CONCURRENT_PREF_ERR", dbName, displayName));
        }
        logger.info(lang.entxt("DBS_CONCURRENT_PREF", dbName, displayName, concurrentValue));
        return concurrentValue;
    }

    /**
     * Sets the global CONCURRENT statistics preference
     * @param newValue New value of the CONCURRENT preference
     * @param sql Execute SQL class handle
     * @param conName container name
     * @return flag if concurrent value was set or not
     */
    private boolean setConcurrentValue(String newValue, ExecuteSql sql, String conName)
    {
        boolean concurrentSet = false;
        String displayName = conName!=null?conName:"";
        try {
            logger.info(lang.entxt("DBS_CONCURRENT_SET", upgcfg.getDbName(), displayName, newValue));
            // The value is concatenated into the statement. Values come from this object's map or
            // the constant "OFF".
            sql.quickSQL(conName, "EXEC DBMS_STATS.SET_GLOBAL_PREFS('CONCURRENT', '" + newValue + "');");
            concurrentSet = true;
        } catch (SQLException e) {
            logger.warn(lang.entxt("DBS_CONCURRENT_SET_ERR", newValue, upgcfg.getDbName(), displayName));
        }
        return concurrentSet;
    }

    /**
     * Fix Database state in preupgrade
     *
     * @exception AutoUpgException Exception while fixing on source the database state
     */
    public void fixStateOnSource() throws AutoUpgException {
        ExecuteSql source = ExecuteSql.execFromSource(logger, upgcfg);
        fixConcurrentValue(source);
    }

    /**
     * Fix CONCURRENT value on source
     * This will set CONCURRENT value to OFF on source
     * @param source Source database handle
     * @throws AutoUpgException Unable to set concurrent value
     */
    private void fixConcurrentValue(ExecuteSql source) throws AutoUpgException {
        for (String conName : this.concurrentStats.keySet()) {
            // Containers already OFF or FALSE need no change on source and must not be reset on
            // target, which is why both loops skip them.
            if (Arrays.asList("OFF", "FALSE").contains(this.concurrentStats.get(conName)))
                continue;
            // For a non-CDB the map key is the database name, so it must map to a null container
            // name rather than being used as a PDB name.
            boolean concurrentSetOK = setConcurrentValue("OFF", source, (upgcfg.isCdb() & !conName.equals("CDB$ROOT")) ? conName : null);
            // The first failure aborts, so containers later in the map are left unchanged.
            if (!concurrentSetOK)
                throw new AutoUpgException(ERROR1708);
        }
    }

    /**
     * Restore initial Database state in postupgrade phase
     *
     * @exception AutoUpgException Unable to restore the state on the target database.
     */
    private void restoreStateOnTarget() throws AutoUpgException {
        ExecuteSql target = ExecuteSql.execFromTarget(logger, upgcfg);
        restoreConcurrentValue(target);
    }

    /**
     * Restore CONCURRENT value on target based on saved value on source
     * @param target database target handle
     * @throws AutoUpgException error exception, unable to restore CONCURRENT value
     */
    private void restoreConcurrentValue(ExecuteSql target) throws AutoUpgException {
        for (String conName : this.concurrentStats.keySet()) {
            if (Arrays.asList("OFF", "FALSE").contains(this.concurrentStats.get(conName)))
                continue;

            // Restores the value recorded on source. The first failure records FAILURE and the
            // exception for getDetails before rethrowing it.
            boolean concurrentSetOK = setConcurrentValue(this.concurrentStats.get(conName), target, (upgcfg.isCdb() & !conName.equals("CDB$ROOT")) ? conName : null);
            if (!concurrentSetOK) {
                dbstateStatus = FAILURE;
                dbstateException = new AutoUpgException(ERROR1513);
                throw dbstateException;
            }
        }
        dbstateStatus = SUCCESS;
    }

    /**
     * Serialize the current class to a file
     * @throws AutoUpgException
     */
    public void serialize() throws AutoUpgException {
        try {
            ObjectSerializer.serialize(this, getTargetLocation(upgcfg), logger);
        } catch (IOException e) {
            logger.warn(lang.entxt("DBS_SERIALIZE_ERR", getTargetLocation(upgcfg), upgcfg.getDbName()), e);
            throw new AutoUpgException(ERROR1709);
        }
    }

    /**
     * Deserialize the class from a file
     * @return DBState object
     * @throws AutoUpgException
     */
    public static DBState deserialize(UpgLogger logger, UpgradeConfig upgcfg) throws AutoUpgException {
        DBState dbState;
        try {
            dbState=(DBState)ObjectSerializer.deserialize(getTargetLocation(upgcfg), logger);
        } catch (IOException e) {
            logger.warn(lang.entxt("DBS_DESERIALIZE_ERR", getTargetLocation(upgcfg)), e);
            throw new AutoUpgException(ERROR1514);
        }
        // Resets the transient fields that deserialization leaves null, so the restored object
        // starts as pending with no error.
        dbState.logger=logger;
        dbState.dbstateStatus=PostStatus.PENDING;
        dbState.dbstateException=null;
        return dbState;
    }
    /**
     * Get file location where to serialize or deserialize the class
     * @param upgcfg Upgrade configuration instance
     * @return path where to serialize or deserialize the class
     */
    private static String getTargetLocation(UpgradeConfig upgcfg) {
        // One file per database name, so two configs with the same name overwrite each other's
        // saved state.
        return settings.getConfigFilesBase() + File.separator + Parameters.DB_STATE.val() + "_" + upgcfg.getDbName();
    }

    @Override
    public void executeStep() throws AutoUpgException {
        // A missing saved state is not retried here; the step keeps its FAILURE status and returns
        // without touching the target.
        if (dbstateException != null && dbstateException.getMessage().contains(ERROR1514))
            return;
        restoreStateOnTarget();
    }

    @Override
    public String getMessage() {
        return lang.txt("DBS_POSTUPGRADE_MSG");
    }

    @Override
    public String getDetails() {
        // dbstateException is set whenever the status is FAILURE, so toString is safe to call on
        // this path.
        String tnsnamesExceptionDetails = dbstateStatus == FAILURE ? dbstateException.toString() : lang.txt("NONE");
        return lang.txt("DBS_POSTUPGRADE_DETAILS", lang.txt(dbstateStatus.name()), tnsnamesExceptionDetails);
    }

    @Override
    public String getENDetails() {
        String tnsnamesExceptionDetails = dbstateStatus == FAILURE ? dbstateException.toString() : lang.entxt("NONE");
        return lang.entxt("DBS_POSTUPGRADE_DETAILS", lang.entxt(dbstateStatus.name()), tnsnamesExceptionDetails);
    }
}
