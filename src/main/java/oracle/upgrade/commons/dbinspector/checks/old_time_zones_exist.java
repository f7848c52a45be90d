/*
 * Decides whether the database's applied time zone file is older than the one the target home
 * releases, and runs the time zone upgrade as the fixup. checkCode compares the two versions; it
 * returns SUCCESS and records it in the job context under TZ_UPG_<container>, or returns a
 * delimited string carrying both versions. fixUpCode first refuses to run for a PDB whose root's
 * TZ_UPG_ entry equals FAILURE. It then fills sqlFiles through populateScriptsToExecute, opens the
 * container read-write and hands the script list to TimeZoneAgent. The list must be filled before
 * the agent is built.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.BootSettings;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO100;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.timezone.TimeZoneAgent;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RootOrder;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.DBOpenMode;

/**
 * Determines whether the time zone file of the database needs to be upgraded
 * to the version available in the target home, and runs the time zone
 * upgrade as the fixup.
 * 
 */
@CheckInfo(
        contact = "dev_charlie",
        fixable = true,
        lastModified = "19/08/21"
)
public class old_time_zones_exist<CONFIG extends CommonConfig,
                                  STAGE extends Enum<STAGE> & StageMethods,
                                  CONTEXT extends Enum<CONTEXT>,
                                  JOB extends CommonJob<STAGE, CONTEXT, JOB>>
       extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB > {

    /**
     * Paths of the scripts TimeZoneAgent runs, filled by populateScriptsToExecute in
     * runnableScripts order: session start, check, apply, session end.
     */
    private final List<String> sqlFiles = new ArrayList<>();

    /**
     * Result codes; FAILURE is compared with the TZ_UPG_ job context value of a root container in
     * skipFixupDueToRootFailure.
     */
    public final static String SUCCESS = "0";
    public final static String FAILURE = "1"; 
    /**
     * Zero means read the real value: from the database for this one, from
     * engine.val("C_LTZ_CONTENT_VER") for the home one.
     */
    private int dbTzVersionForTesting = 0;
    private int homeTzVersionForTesting = 0;

    public old_time_zones_exist(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);

        //when true the check will run in all the containers (CDBs)
        PDBCompatible = true;

        fixable = true;

        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;

        stage = StageMapper.CommonStage.POSTCHECKS;
        severity = Severity.WARNING;

        runScope = CommonRunScope.ALL;
        rootOrder = RootOrder.APP;
        weight = 10;

        // Integer halving plus one: an argument of 4 gives 3, 5 gives 3, 1 gives 1.
        parallelFactor = dc -> (dc / 2) + 1;
    }

    /**
     * A nonzero value replaces the matching lookup in checkCode. A nonzero home version also skips
     * the DST state query, which then reads as "NONE".
     */
    void setTzVersionsForTests(int dbTzVersionForTesting, int homeTzVersionForTesting) {
        this.dbTzVersionForTesting = dbTzVersionForTesting;
        this.homeTzVersionForTesting = homeTzVersionForTesting;
    }

    @Override
    public Action checkCode(String oh, String conName)
            throws CommonException, SQLException {
        // When the configuration excludes this check, it reports SUCCESS without touching the
        // database. In a post stage it still logs the exclusion: as info for patch runs, as a
        // warning otherwise.
        if (!config.isRunCheck(old_time_zones_exist.class)) {
            String checkName = old_time_zones_exist.class.getSimpleName().toUpperCase();
            if (engine.getStage().isPost()) {
                if (config.isPatch()) {
                    logger.infoBoth("EXCLUDE_TIMEZONE_UPG", checkName, conName);
                } else {
                    logger.warnBoth("EXCLUDE_TIMEZONE_UPG", checkName, conName);
                }
            }
            return Action.newJavaResult("SUCCESS");
        }

        // Applied ltz version in the database
        int DB_TZ_VERSION = (dbTzVersionForTesting == 0)
                ? Integer.parseInt(Utilities.getTimeZone(logger, sql, conName))
                : dbTzVersionForTesting;

        // Upgrade target version
        int C_LTZ_CONTENT_VER = (homeTzVersionForTesting == 0)
                ? Integer.parseInt(engine.val("C_LTZ_CONTENT_VER"))
                : homeTzVersionForTesting;

        // Time zone files directory of the target home
        String zoneInfoDir = config.getTargetHome()
                + Constants.FILE_SEP + "oracore"
                + Constants.FILE_SEP + "zoneinfo";

        // The version compared against comes from the target home's oracore/zoneinfo directory
        // together with the content version, not from C_LTZ_CONTENT_VER alone.
        int TARGET_HOME_LTZ_VER = Utilities.getTimeZoneReleasedVersion(zoneInfoDir, C_LTZ_CONTENT_VER, logger);

        // Reads the first 10 characters of the DST_UPGRADE_STATE database property.
        String queryDST
                = "SELECT SUBSTR(property_value, 1, 10) FROM sys.database_properties "
                + "WHERE property_name = 'DST_UPGRADE_STATE';";

        String dstUpgrState = (homeTzVersionForTesting == 0)
                ? sql.simpleQuery(queryDST)
                : "NONE";

        String result;
        // An equal version counts as current. For example, database 32 against target 35 takes the
        // else branch and yields "<DB_VERSION_4_DOTS>, 32, <C_ORACLE_VERSION_REPORT>, 35" joined
        // by DELIMITER_CHAR.
        if (DB_TZ_VERSION >= TARGET_HOME_LTZ_VER) {
            // A current version with a DST upgrade state other than NONE in a post stage is an
            // error rather than success, so an unfinished upgrade is not reported as done.
            if (!dstUpgrState.equals("NONE") && engine.getStage().isPost()) {
                throw new SQLException(lang.entxt("TZ_UPG_STATE_FAIL", dstUpgrState, conName,
                        BootSettings.utilityName.get()));
            }
            // Only the success path writes the TZ_UPG_ context entry here; the entry is keyed by
            // container so other containers can look it up.
            result = "SUCCESS";
            // Set success in the container context
            addJobContext("TZ_UPG_" + conName, result);
        } else {
            result = String.join(DELIMITER_CHAR, engine.val("DB_VERSION_4_DOTS"),
                    String.valueOf(DB_TZ_VERSION),
                    engine.val("C_ORACLE_VERSION_REPORT"),
                    String.valueOf(TARGET_HOME_LTZ_VER));
        }

        return Action.newJavaResult(result);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {

        // A dry call does nothing and only describes the fix.
        if (!run) {
            return Action.newJavaFix();
        }

        // When no container matches conName, the root check, the read-write open and the final PDB
        // reopen are all skipped, and the upgrade still runs.
        Optional<Container> container = Utilities.getContainer(config, conName);

        // next condition will skip this PDB from TZ_UPGRADE if the root container TZ update failed
        if (container.isPresent() && skipFixupDueToRootFailure(container.get())) {
            // Throwing makes this PDB's fixup fail instead of upgrading it against a root whose
            // upgrade failed.
            throw new SQLException(lang.entxt("TZ_ERR_DURING_TZ_UPGR"));
        }

        // The timezone logs go in the timezone subdirectory of the post-fixups directory;
        // createDirectories below makes it if it is absent.
        String timeZoneLogsBase = config.getPath(Directory.POSTFIXUPS_DIR).resolve("timezone").toString();
        populateScriptsToExecute(oh);

        logger.info(
                lang.entxt("TZ_LOGS_LOC", timeZoneLogsBase),
                lang.txt("TZ_LOGS_LOC", timeZoneLogsBase)
        );

        // Open container in RW mode as the execution of timezone upgrade requires the container to be opened in RW
        container.ifPresent(c
                -> DBUtils.openContainer(db, c, DBOpenMode.READ_WRITE,
                        config, getStage(), logger)
        );

        // create the time zone log directory if it isn't already present
        Files.createDirectories(Paths.get(timeZoneLogsBase));

        // Now call TimeZoneAgent
        TimeZoneAgent<?, ?, ?, ?> timeZoneAgent = new TimeZoneAgent<>(getJob(), config, getStage(), conName, 
            timeZoneLogsBase, sqlFiles, logger);
        timeZoneAgent.executeUpgrade();

        // Persist database/pdbs in open mode per config.
        if (!config.getCommonWorkOption().isProactiveFixups() && container.isPresent()) {
            // Reopening PDBs in their configured mode is skipped for proactive fixups.
            DBUtils.openPDBsInRWMode(container.get(), config, engine.getStage(), logger);
        }

        return Action.newJavaFix();
    }

    /**
     * Returns false for a non-CDB and for CDB$ROOT itself. Otherwise it returns true when
     * CDB$ROOT's TZ_UPG_ entry equals FAILURE. For an application PDB or application root clone it
     * also checks that application root's entry. A missing entry becomes "N/A", which never
     * matches, so an unrecorded root does not block.
     */
    private boolean skipFixupDueToRootFailure(Container container) {
        if (!config.isCdb() || container.getName().equals("CDB$ROOT")) {
            return false;
        } else {
            if (((String) getJobContext("TZ_UPG_" + "CDB$ROOT")
                    .orElse("N/A")).equals(FAILURE)) {
                // CDB$ROOT time zone upgrade failed, skip PDB upgrade
                logger.warnBoth("TZ_M2", "CDB$ROOT", container.getName());
                return true;
            }
            if (container.isApplicationPDB() || container.isApplicationRootClone()) {
                // An application PDB without a resolvable root container is treated as an illegal
                // state rather than skipped.
                Container rootContainer = Utilities.getRootContainer(container, config).orElseThrow(IllegalStateException::new);
                String rootContainerName = rootContainer.getName();
                if (((String) getJobContext("TZ_UPG_" + rootContainerName).orElse("N/A")).equals(FAILURE)) {
                    // Root container time zone upgrade failed, skip PDB upgrade
                    logger.warnBoth("TZ_M2", rootContainerName, container.getName());
                    return true;
                }
            }
        }

        return false;
    }

    private void populateScriptsToExecute(String oracleHome) throws IO100 {
        logger.info(lang.entxt("START"));
        // Joining "", rdbms, admin and "" with the separator puts separators on both ends. With
        // "/" and home /h, this gives /h/rdbms/admin/.
        String scriptBase = oracleHome + String.join(Constants.FILE_SEP, "", "rdbms", "admin", "");

        // All seven files are required for the home copy to be used. Only the four in
        // runnableScripts are added to sqlFiles.
        List<String> scriptNames = Arrays.asList(
                "sqlsessstart.sql",
                "utltz_upg_check.sql",
                "utltz_upg_apply.sql",
                "utltz_upg_apply_off.sql",
                "utltz_upg_apply_on.sql",
                "utltz_upg_apply_precheck.sql",
                "sqlsessend.sql");

        List<String> runnableScripts = Arrays.asList(
                "sqlsessstart.sql",
                "utltz_upg_check.sql",
                "utltz_upg_apply.sql",
                "sqlsessend.sql");

        // The choice is all-or-nothing: one missing file makes every script come from the bundled
        // resources, so home and bundled copies are never mixed.
        boolean allScriptsFound = true;
        for (String scriptName : scriptNames) {
            String scriptTarget = scriptBase + scriptName;
            if (!Files.exists(Paths.get(scriptTarget))) {
                logger.info(lang.entxt("TZ_M16", scriptTarget, oracleHome));
                allScriptsFound = false;
            }
        }

        if (allScriptsFound) {
            logger.info(lang.entxt("TZ_M17", oracleHome));
            //if all the scripts are present in $ORACLE_HOME/rdbms/admin we will pick them 
            //from that location
            for (String scriptName : scriptNames) {
                String scriptTarget = scriptBase + scriptName;

                logger.info(lang.entxt("TZ_M20", scriptTarget));

                if (runnableScripts.contains(scriptName)) {
                    sqlFiles.add(scriptTarget);
                }
            }
        } else {
            // if any file is missing, they are all extracted from the bundled resources
            logger.info(lang.entxt("TZ_M18", BootSettings.utilityName.get()));

            for (String scriptName : scriptNames) {
                String resourceName = engine.getFixUpsFolder() + scriptName;
                // Every script is extracted, including the three that are not run, so the
                // extracted set matches what the home check required.
                String scriptTarget = engine.unzipResourceToTemp(resourceName, false);

                if (runnableScripts.contains(scriptName)) {
                    sqlFiles.add(scriptTarget);
                }
            }
        }
        logger.info(lang.entxt("END"));
    }

}
