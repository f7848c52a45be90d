/*
 * Drain step that turns off redo apply on the standby databases named in the configuration's
 * stop-redo-apply list, and fails if redo apply is still on afterwards. executeStep checks which
 * standbys have redo apply running, stops it, then checks again. The check uses the
 * managed-standby view when the work option is a standby deploy, and the Data Guard broker
 * otherwise. The check stores its result in standbyWithRedoApplyEnabled, and stopRedoApply reads
 * that field on its broker path, so a check must run before each stop. Every failure is logged,
 * kept in errorMessage for getErrorMessage and thrown as UPG2000.
 */
package oracle.upgrade.autoupgrade.drain;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG2000;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class StopRedoApply extends BackBone implements DrainStep {

    private final UpgradeConfig uc;
    private final UpgLogger drainLogger;
    private final oracle.commonx.lang.Language lang =
        oracle.commonx.lang.Language.getInstance();
    private final ExecuteSql sql;
    private final ExecutionEnv env;
    /**
     * Last failure text; it stays null while nothing has failed, so getErrorMessage returns empty.
     */
    private String errorMessage;
    private final int jobId;
    /**
     * Result of the latest status check, shared with stopRedoApply; the check after the stop
     * overwrites it.
     */
    private List<String> standbyWithRedoApplyEnabled;


    public StopRedoApply(UpgradeConfig uc, UpgLogger drainLogger, int jobId) {
        super(jobId);
        this.jobId = jobId;
        this.uc = uc;
        this.drainLogger = drainLogger;
        // The SQL runner is built against the source database from the config, and its environment
        // is reused for the broker commands.
        this.sql = ExecuteSql.execFromSource(drainLogger, this.uc);
        this.env = sql.getEnv();
    }

    @Override
    public void executeStep() throws AutoUpgException {
        drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_EXECUTION", jobId));
        var isRedoApplyOn = getStandbysWithRedoApplyEnabled();
        // An empty list means there is nothing to stop, so the step ends without sending any
        // command and without the end-of-step log entries.
        if (isRedoApplyOn.isEmpty()) {
            //redo apply is already disabled.
            drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_DISABLE", jobId));
            return;
        }
        stopRedoApply();
        // This second check is the only verification: any standby still reported as applying makes
        // the step fail, even when every stop command reported success.
        var isRedoApplyOnAfterStoppingIt =
            getStandbysWithRedoApplyEnabled();
        if (!isRedoApplyOnAfterStoppingIt.isEmpty()) {
            errorMessage = lang.txt("DG_STOP_REDO_APPLY_FAILED");
            drainLogger.error(errorMessage);
            throw new UPG2000(errorMessage);
        }
        drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_SUCCEEDED", jobId));
        drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_EXECUTION_END", jobId));
    }

    /**
     * Method to get standbys that have redo apply enable (condition for stop it)
     *
     * @return List of standbys.
     */
    private List<String> getStandbysWithRedoApplyEnabled() throws UPG2000 {
        drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_STANDBYS", jobId));
        // A standby deploy counts recovery processes through SQL; other work options ask the
        // broker about each configured standby.
        if (uc.getWorkOption().isStandbyDeploy()) {
            standbyWithRedoApplyEnabled = getStandbyDatabasesWithRedoProcesses();
        } else {
            standbyWithRedoApplyEnabled = getStandbysWithRedoApplyThroughBroker();
        }
        if (!standbyWithRedoApplyEnabled.isEmpty()) {
            drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_ENABLE",
                standbyWithRedoApplyEnabled, jobId));
        }

        return standbyWithRedoApplyEnabled;
    }

    /**
     * Returns a list of the unique names if the standby DB's that have redo apply enabled
     *
     * @return list of unique names.
     */
    private List<String> getStandbyDatabasesWithRedoProcesses() throws UPG2000 {
        drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_STATUS_QUERY_PROCESSES", jobId));
        // Counts rows whose process name starts with MRP, the managed recovery processes.
        String sqlQueryDefer = "SELECT count(*) FROM sys.v$managed_standby WHERE process LIKE 'MRP%';";
        try {
            var numberOfProcessesString = sql.simpleQuery(sqlQueryDefer);
            // The count comes back as text; any value above zero returns every configured name
            // unfiltered, e.g. a count of 2 with three configured names returns all three.
            var numberOfProcessesInt = Integer.parseInt(numberOfProcessesString);
            if (numberOfProcessesInt > 0) {
                return uc.getStopRedoApply();
            }
            return Collections.emptyList();
        } catch (SQLException e) {
            errorMessage = lang.txt("DG_STOP_REDO_APPLY_PROCESS_ERROR", jobId);
            drainLogger.error(errorMessage);
            throw new UPG2000(errorMessage);
        }
    }

    /**
     * Returns a list of the unique names of standbys with redo apply enable. This is done through the broker.
     *
     * @return list of unique names
     */
    List<String> getStandbysWithRedoApplyThroughBroker() throws UPG2000 {
        drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_STATUS_THROUGH_BROKER", jobId));
        List<String> standbysWithRedoApplyEnable = new ArrayList<>();
        String showCommand = "SHOW DATABASE ";
        String APPLY_ON = "APPLY-ON";
        // Each configured unique name is queried in turn with SHOW DATABASE followed by the name;
        // the name is kept when the output contains APPLY-ON anywhere.
        var uniqueNamesList = uc.getStopRedoApply();
        for (String uniqueName : uniqueNamesList) {
            String showCommandUniqueName = showCommand + uniqueName;
            String output = getStatusFromBroker(showCommandUniqueName);
            if (output.contains(APPLY_ON)) {
                standbysWithRedoApplyEnable.add(uniqueName);
            }
        }
        return standbysWithRedoApplyEnable;
    }

    /**
     * Stops redo apply if it is running. It uses the broker when the broker is enabled.
     */
    private void stopRedoApply() throws UPG2000 {

        // Without the broker, a single CANCEL of managed recovery is sent through SQL and the
        // per-standby list is not used.
        if (!uc.isBrokerEnabled()) {
            drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_CANCEL", jobId));
            String sqlQueryCancel = "ALTER DATABASE RECOVER MANAGED STANDBY DATABASE CANCEL;";
            try {
                //when redo apply is off sys.v$managed_standby will return 0 rows.
                sql.quickSQL(sqlQueryCancel);
                drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_CANCEL_COMPLETED", jobId));
            } catch (SQLException e){
                errorMessage = lang.txt("DG_STOP_REDO_APPLY_CANCEL_ERROR");
                drainLogger.error(errorMessage);
                throw new UPG2000(e, errorMessage);
            }
            return;
        }
        drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_WITH_BROKER",
            standbyWithRedoApplyEnabled, jobId));
        // With the broker, each standby from the last check is set to APPLY-OFF in turn; the first
        // failed command throws, so later standbys in the list are left unchanged.
        for (String dbUniqueName : standbyWithRedoApplyEnabled) {
            var command = Collections.singletonList("EDIT DATABASE " +
                dbUniqueName +
                " SET STATE='APPLY-OFF';");
            var isExecutionSuccessful = DrainUtils.executeDGMGRLCommands(env,
                command, drainLogger, jobId);
            if (!isExecutionSuccessful) {
                errorMessage =
                    lang.txt("DG_STOP_REDO_APPLY_ERROR", dbUniqueName, jobId);
                drainLogger.error(errorMessage);
                throw new UPG2000(errorMessage);
            }
            drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_WITH_BROKER_STBY",
                dbUniqueName, jobId));
        }
    }

    /**
     * Method that return the status of a DataGuard or System database.
     *
     * @param command To get status of a database
     * @return The status of the DataGuard or System Database
     */
    public String getStatusFromBroker(String command) throws UPG2000 {
        var output = DrainUtils.executeDGMGRLWithOutput(env, command,
        drainLogger, jobId);
        // A null output counts as a failure instead of being returned, so callers can use the
        // result directly, as the contains check does.
        if (output == null) {
            errorMessage = lang.txt("DG_STOP_REDO_APPLY_STATUS_DGMGRL_NULL");
            drainLogger.error(errorMessage);
            throw new UPG2000(errorMessage);
        }
        return output;
    }

    @Override
    public String getMessage() {
        return lang.txt("DG_STOP_REDO_APPLY");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }
}
