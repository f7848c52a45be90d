/*
 * Runs noncdb_to_pdb.sql against the plugged-in PDB through a generated script and watches its
 * progress. action starts a single-thread scheduler that runs CheckProgressNonCDBToPDB every 30
 * seconds; execNonCDBScript then checks whether a resolved NONCDB_TO_PDB violation shows the
 * script already ran, builds the script text, writes it to the temp directory and runs it with its
 * log in the base directory. stopNow destroys the live processes listed in the properties to end a
 * run.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.errors.UPG3005;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.StageOrder;

/**
 * Execute non cdb to pdb script.
 *
 */
public class NonCDBToPDBSQL extends AbstractNonCDBToPDB {

    private final String targetPdbName;
    /**
     * Seconds before the first progress check, and again between the end of one check and the
     * start of the next.
     */
    private final long threadDelay;
    private final Path nonCdbScript;
    private final Path nonCdbLog;
    private final boolean useUpgradeMode;

    public NonCDBToPDBSQL(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        // Progress check interval in seconds
        threadDelay = 30;
        this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
        // Example: database ORCL and PDB PDB1 give noncdbtopdb_orcl_PDB1 plus the SQL file type in
        // the temp directory; the log uses the same stem in the base directory.
        this.nonCdbScript = Paths.get(
                upgcfg.path(UpgradeDirectory.TEMP_DIR.name()),
                "noncdbtopdb_"
                        + upgcfg.getDbName().toLowerCase()
                        + "_"
                        + targetPdbName
                        + Constants.FileType.SQL
        );
        this.nonCdbLog = Paths.get(
                upgcfg.path(nonCDBToPDBProperties.getBaseDir().name()),
                "noncdbtopdb_"
                        + upgcfg.getDbName().toLowerCase()
                        + "_"
                        + targetPdbName
                        + Constants.FileType.LOG
        );
        // Set to true here, so getScriptContent always uses startup upgrade and always ends with
        // the shutdown and reopen.
        useUpgradeMode = true;
    }

    /**
     * Execute non cdb to pdb script and monitor the progress.
     *
     * @throws AutoUpgException Exception.
     */
    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(lang.txt("EXECUTING_NCDB_MSG"), lang.txt("EXECUTING_NCDB"));
        upgLogger.info(lang.entxt("EXECUTING_NCDB"));
        ScheduledExecutorService scheduledThreadPool = Executors.newSingleThreadScheduledExecutor();
        CheckProgressNonCDBToPDB progressNonCDBToPDB = new CheckProgressNonCDBToPDB(
                getExecuteSql(true),
                upgLogger,
                getJob().getJobId(),
                nonCdbLog,
                targetPdbName
        );
        try {
            // With a fixed delay a slow check never overlaps the next one on the single thread.
            scheduledThreadPool.scheduleWithFixedDelay(progressNonCDBToPDB, threadDelay, threadDelay, TimeUnit.SECONDS);
            upgLogger.info(lang.entxt("FINAL_PLUG_IN_PDB", targetPdbName));
            updateMessage(lang.txt("EXECUTING_NCDB_MSG", 0));
            execNonCDBScript();
            upgLogger.info(lang.entxt("FINAL_PLUG_IN_PDB_FINISHED", targetPdbName));
        } finally {
            // Shutting down in finally stops further progress checks whether the script succeeds
            // or throws.
            scheduledThreadPool.shutdown();
        }
        updateDetails(lang.txt("END_NCDB"));
        upgLogger.info(lang.entxt("END_NCDB"));
    }

    /**
     * Executes the noncdb_to_pdb script.
     * It dynamically builds the script and writes it in file system.
     *
     * @throws AutoUpgException Automatic Upgrade Exception.
     */
    private void execNonCDBScript() throws AutoUpgException {
        // A resolved violation means the script already completed, so rerunning the step does not
        // run it again.
        if (nonCdbToPdbAlreadyRun()) {
            upgLogger.info(lang.entxt("NONCDB_TO_PDB_ALREADY_RUN"), lang.txt("NONCDB_TO_PDB_ALREADY_RUN"));
            return;
        }
        // Both a successful write and the file being present are required; otherwise UPG3000 is
        // thrown and nothing runs.
        if (NonCDBToPDBHelper.createFileWithContent(nonCdbScript, getScriptContent(), upgLogger)
                && Files.exists(nonCdbScript)) {
            // Output lines reporting a PDB altered with errors, or starting with ORA-65020 after
            // an optional dot, form the ignore pattern handed to execScript, matched without
            // regard to case.
            Pattern ignorePattern = Pattern.compile(
                    "(.*pdb\\s+altered\\s+with\\s+errors.*|^\\.?ORA-65020)",
                    Pattern.CASE_INSENSITIVE);
            execScript(
                    nonCdbScript,
                    nonCdbLog,
                    ignorePattern,
                    UPG3005::new,
                    Collections.emptyList(),
                    false
            );
        } else {
            throw new UPG3000();
        }
    }

    /**
     * Find whether or not {@code noncdb_to_pdb.sql} was successfully executed.
     *
     * @return Found or not.
     * @throws AutoUpgException Exception.
     */
    private boolean nonCdbToPdbAlreadyRun() throws AutoUpgException {
        BiPredicate<PluginViolation, UpgradeConfig> predicate
                = (violation, uc) -> violation.hasCause(PluginViolation.PluginCause.NONCDB_TO_PDB)
                && violation.getStatus() == PluginViolation.Status.RESOLVED;
        // A single matching violation is enough.
        return queryResultCount(predicate) > 0;
    }

    /**
     * Constructs the content of the script.
     *
     * @return the script content.
     * @throws AutoUpgException Exception.
     */
    private String getScriptContent() throws AutoUpgException {
        DBStatus pdbStatus;
        try {
            String currentStage = getNonCDBToPDBProperties().getStage().name();
            // A failure to read the PDB status is wrapped in UPG3000.
            pdbStatus = Database.useTargetCDB(upgLogger, upgcfg, currentStage).getDbStatus(targetPdbName);
        } catch (AutoUpgException e) {
            throw new UPG3000(e);
        }
        // isRAC also forces the bounce, though useUpgradeMode already does.
        boolean finalBounce = useUpgradeMode || isRAC;
        // instances=all is added to the reopen only when the job's stage order for POSTFIXUPS is
        // AFTER.
        String instanceAll = JobDefinitions.getInstance().getStageOrder(getJob(), Stage.POSTFIXUPS)
                == StageOrder.AFTER ? "instances=all" : "";

        // Empty entries become blank lines, and the trailing empty string ends the script with a
        // newline. Example: a MOUNTED PDB gets no shutdown before startup upgrade, while an open
        // one is shut down first.
        String nonCDBScriptContentPreFormat = String.join(
                oracle.commons.context.Constants.NEW_LINE,
                "set timing on",
                "alter session set container=\"%s\";",
                pdbStatus != DBStatus.MOUNTED ? "shutdown immediate" : "",
                useUpgradeMode ? "startup upgrade" : "startup",
                "start %s/rdbms/admin/noncdb_to_pdb.sql",
                finalBounce ? "shutdown immediate" : "",
                finalBounce ? "alter pluggable database \"%s\" open read write force " + instanceAll + ";" : "",
                ""
        );
        // The three %s slots take, in order, the PDB name for the container switch, the target
        // home for the script path and the PDB name again for the reopen.
        return String.format(nonCDBScriptContentPreFormat, targetPdbName, upgcfg.getTargetHome(), targetPdbName);
    }

    @Override
    public void stopNow() {
        // Only processes still alive are destroyed.
        for (Process p : getNonCDBToPDBProperties().getProcessList()) {
            if (p.isAlive()) {
                p.destroy();
            }
        }
    }
}
