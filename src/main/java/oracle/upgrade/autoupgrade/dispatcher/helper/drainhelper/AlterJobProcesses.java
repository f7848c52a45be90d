/*
 * Stops scheduler job processing in the source database by setting job_queue_processes to 0 in
 * memory, writing a separate log for each container. drainDatabaseJobs runs three steps in a fixed
 * order. prepareTempLoggers fills tmpLogs with one logger per container, alterJobQueueProcesses
 * looks those loggers up to run the SQL, and cleanUpTempLoggers stops them. For a CDB the keys are
 * CDB$ROOT plus each PDB name in the DRAIN stage list; otherwise the single key is the database
 * name.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class AlterJobProcesses {
    private final UpgradeConfig uc;
    /**
     * Maps a container name, or the database name for a non-CDB, to that container's log.
     * prepareTempLoggers fills it and the other two steps read it.
     */
    private final Map<String, UpgLogger> tmpLogs = new HashMap<>();
    private final UpgLogger logger;
    /**
     * Used only for CDB containers; the _oracle_script session setting comes before the
     * job_queue_processes change in the same script.
     */
    private final String sqlStmt = "alter session set \"_oracle_script\" = true;" + System.lineSeparator() + "alter system set job_queue_processes=0 scope=memory;";
    private final String stage;

    public AlterJobProcesses(DispatcherHelper dispatcherHelper) {
        this.uc = dispatcherHelper.getUc();
        this.logger = dispatcherHelper.getLogger();
        this.stage = dispatcherHelper.getStage();
    }

    /**
     * Must run after prepareTempLoggers, since a missing key yields a null logger here.
     */
    private void cleanUpTempLoggers() {
        if (uc.isCdb()) {
            for (String key : tmpLogs.keySet()) {
                UpgLogger tmp = tmpLogs.get(key);
                tmp.stopLogger();
            }
        } else {
            UpgLogger tmp = tmpLogs.get(uc.getDbName());
            tmp.stopLogger();
        }
    }

    /**
     * Any failure, SQL or otherwise, is only logged on the main logger and never thrown, so
     * drainDatabaseJobs still goes on to logger cleanup.
     */
    private void alterJobQueueProcesses() throws AutoUpgException {
        try {
            if (uc.isCdb()) {
                UpgLogger logger;
                ExecuteSql sql;

                logger = tmpLogs.get("CDB$ROOT");
                sql = ExecuteSql.execFromSource(logger, uc);
                sql.quickSQL("CDB$ROOT", sqlStmt);
                logger.info(Language.getInstance().entxt("JOBS_STOPPED", uc.getDbName() + "[" + "CDB$ROOT" + "]"));

                // PDBs are visited only when the comparison returns -1; otherwise only the root's
                // job queue is altered.
                if (Utilities.cmpVersions("12.1.0.1", uc.getSourceVersion()) == -1) {// source version later than 12.1.0.1

                    for (String conName : uc.getPdbNamesList(Stage.DRAIN)) {
                        logger = tmpLogs.get(conName);
                        sql = ExecuteSql.execFromSource(logger, uc);
                        sql.quickSQL(conName, sqlStmt);
                        logger.info(Language.getInstance().entxt("JOBS_STOPPED", uc.getDbName() + "[" + conName + "]"));
                    }
                }
            } else {
                UpgLogger logger = tmpLogs.get(uc.getDbName());
                ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
                // A non-CDB gets the bare alter system statement, with no container name and no
                // _oracle_script setting.
                sql.quickSQL(null, "alter system set job_queue_processes=0 scope=memory;");
                logger.info(Language.getInstance().entxt("JOBS_STOPPED", uc.getDbName()));
            }
        } catch (Exception e) {
            this.logger.error(Language.getInstance().entxt("DISPATCHER_FAILED_CAUSE", e), e);
        }
    }

    private void prepareTempLoggers() {
        if (uc.isCdb()) {
            // Dollar signs become underscores and the name is lowercased, so a stage of DRAIN
            // gives drain_cdb_root.log inside the DRAIN_DIR path.
            String lName = stage + "_" + "CDB$ROOT".replace("$", "_") + ".log";
            UpgLogger tmp = new UpgLoggerBuilder(uc.path(UpgradeDirectory.DRAIN_DIR.name())).newAppender(lName.toLowerCase()).debug(logger.isDebug()).create();
            tmp.info(Language.getInstance().entxt("DBUI_STARTING_LOG", "CDB$ROOT"));
            tmpLogs.put("CDB$ROOT", tmp);

            for (String conName : uc.getPdbNamesList(Stage.DRAIN)) {
                lName = stage + "_" + conName.replace("$", "_") + ".log";
                tmp = new UpgLoggerBuilder(uc.path(UpgradeDirectory.DRAIN_DIR.name())).newAppender(lName.toLowerCase()).debug(logger.isDebug()).create();
                tmp.info(Language.getInstance().entxt("DBUI_STARTING_LOG", conName));
                tmpLogs.put(conName, tmp);
            }
        } else {
            String lName = stage + "_" + uc.getDbName() + ".log";
            UpgLogger tmp = new UpgLoggerBuilder(uc.path(UpgradeDirectory.DRAIN_DIR.name())).newAppender(lName.toLowerCase()).debug(logger.isDebug()).create();
            tmp.info(Language.getInstance().entxt("DBUI_STARTING_LOG", uc.getDbName()));
            tmpLogs.put(uc.getDbName(), tmp);
        }
    }

    public void drainDatabaseJobs() throws AutoUpgException {
        prepareTempLoggers();
        alterJobQueueProcesses();
        cleanUpTempLoggers();
    }
}
