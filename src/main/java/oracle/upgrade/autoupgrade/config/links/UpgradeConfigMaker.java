/*
 * Runs as one link in a chain of CLILink steps and, on the first execution only, turns the parsed
 * configuration in the SettingsGear into UpgradeConfig objects. It first checks the global pfiles
 * and the global before and after actions, then walks each database entry. For each entry it
 * resolves local values against global fallbacks and probes the home and instance through
 * UpgradeConfigValidator, then builds one UpgradeConfig. Any failed check marks the gear as
 * stopped with error and ends this link without calling nextLink, so later links never run. On
 * success the list of configs is stored in the gear and control passes on.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.commonx.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * Validate the config entries and create UpgradeConfig objects.
 *
 */
public final class UpgradeConfigMaker extends CLILink {

    /**
     * Set from the gear at the start of every process call; checkPfiles reads it, so checkPfiles
     * is only usable after process has assigned it.
     */
    private UpgLogger logger = null;

    /**
     * This is the heavy lifter. This will read, validate and create
     * all other configuration objects required by this tool.
     *
     * @param gear SettingsGear
     */
    @Override
    public void process(SettingsGear gear) {
        logger = gear.getLogger();

        // On later executions no validation happens and no configs are set here; the gear is
        // handed to the next link unchanged.
        if (!gear.isFirstExecution()) {
            logger.info(AppContext.lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        logger.debug(getClass().getName());

        // The deploy mode decides which home the instance probes use: in UPGRADE mode the
        // source-side checks are skipped and the target home is queried instead.
        DeployMode deployMode = gear.getDeployMode();
        UpgradeConfigValidator ucv = new UpgradeConfigValidator(logger, deployMode);
        List<UpgradeConfig> upgradeConfigs = new ArrayList<>();
        boolean isUpgrade = gear.getDeployMode().equals(DeployMode.UPGRADE);
        // Fallback for any database entry whose local remove_underscore_parameters value is the
        // "N/A" marker.
        String removeUnderParamGlobal = gear.getGlobalParameters().get(ConfigParameters.removeUnderscoreParametersGlobal);

        Map<ConfigParameter, String> gParams = gear.getGlobalParameters();
        String gDelDuringUpgradePfile = gParams.get(ConfigParameters.delDuringUpgGlobal);
        String gAddDuringUpgradePfile = gParams.get(ConfigParameters.addDuringUpgGlobal);
        String gDelAfterUpgradePfile = gParams.get(ConfigParameters.delAfterUpgGlobal);
        String gAddAfterUpgradePfile = gParams.get(ConfigParameters.addAfterUpgGlobal);
        String gUpgradeXML = gParams.get(ConfigParameters.upgradeXML);

        String gTargetVersion = gParams.get(ConfigParameters.targetVersion);
        String gTargetHome = gParams.get(ConfigParameters.targetHome);
        String gTargetBase = gParams.get(ConfigParameters.targetBase);

        // Keyed by file path, with the full config key as the label used in messages. Since it is
        // a map, two global parameters pointing at the same path collapse into one entry carrying
        // the later label, so that file is checked once.
        Map<String, String> globalPfiles = new LinkedHashMap<>();
        globalPfiles.put(gDelDuringUpgradePfile, ConfigParameters.delDuringUpgGlobal.getFullKey());
        globalPfiles.put(gAddDuringUpgradePfile, ConfigParameters.addDuringUpgGlobal.getFullKey());
        globalPfiles.put(gDelAfterUpgradePfile, ConfigParameters.delAfterUpgGlobal.getFullKey());
        globalPfiles.put(gAddAfterUpgradePfile, ConfigParameters.addAfterUpgGlobal.getFullKey());

        logger.debug("validating global pfiles");
        // A bad global pfile ends the link at once, before any action or database entry is looked
        // at, and nextLink is not called.
        if (!checkPfiles(globalPfiles)) {
            gear.stopExecutionWithError();
            return;
        }

        logger.debug("validating global user-defined before action");
        // An invalid global action is reported on stderr in the user's language, with one message
        // for SQL scripts (UCM_7) and another for any other type (UCM_1). Either case stops the
        // run; a valid action is stored in the gear under its global key.
        UserAction beforeActionGlobal = ucv.validateAction(gear.getGlobalParameters().get(ConfigParameters.beforeActionGlobal));
        if (!beforeActionGlobal.isValid()) {
            if (beforeActionGlobal.getActionType() == UserAction.Type.SQL) {
                System.err.println(AppContext.lang.txt("UCM_7", beforeActionGlobal.getScript()));
                gear.stopExecutionWithError();
                return;
            } else {
                System.err.println(AppContext.lang.txt("UCM_1", beforeActionGlobal.getScript()));
                gear.stopExecutionWithError();
                return;
            }
        } else {
            gear.addUserAction(ConfigParameters.beforeActionGlobal, beforeActionGlobal);
        }

        logger.debug("validating global user-defined before action");
        // Same handling as the before action, with UCM_2 for an invalid SQL script and UCM_3 for
        // other types.
        UserAction afterActionGlobal = ucv.validateAction(gear.getGlobalParameters().get(ConfigParameters.afterActionGlobal));
        if (!afterActionGlobal.isValid()) {
            if (afterActionGlobal.getActionType() == UserAction.Type.SQL) {
                System.err.println(AppContext.lang.txt("UCM_2", afterActionGlobal.getScript()));
                gear.stopExecutionWithError();
                return;
            } else {
                System.err.println(AppContext.lang.txt("UCM_3", afterActionGlobal.getScript()));
                gear.stopExecutionWithError();
                return;
            }
        } else {
            gear.addUserAction(ConfigParameters.afterActionGlobal, afterActionGlobal);
        }

        Map<String, Map<ConfigParameter, String>> dbEntries = gear.getDbEntries();

        // Each entry is keyed by its prefix. A break on any failed check leaves upgradeConfigs
        // partly filled, but that list is never stored because the stop flag is tested after the
        // loop.
        for (Map.Entry<String, Map<ConfigParameter, String>> entry : dbEntries.entrySet()) {
            String prefix = entry.getKey();
            Map<ConfigParameter, String> dbEntry = entry.getValue();
            logger.info(AppContext.lang.txt("UCM_4", prefix));
            logger.debug("dbEntry " + prefix);

            String dbName = dbEntry.get(ConfigParameters.dbName);
            String oracleSid = dbEntry.get(ConfigParameters.sid);
            String sourceHome = dbEntry.get(ConfigParameters.sourceHome);
            String startTime = dbEntry.get(ConfigParameters.startTime);
            String rawPdbs = dbEntry.get(ConfigParameters.pdbs);
            String logDir = dbEntry.get(ConfigParameters.logDir);
            String checklist = dbEntry.get(ConfigParameters.checkList);
            String upgradeNode = dbEntry.get(ConfigParameters.upgradeNode);
            String sourceTnsAdminDir = dbEntry.get(ConfigParameters.sourceTnsAdminDir);
            String targetTnsAdminDir = dbEntry.get(ConfigParameters.targetTnsAdminDir);
            String rawRunUtlrp = dbEntry.get(ConfigParameters.runUtlrp);
            String rawTimezoneUpg = dbEntry.get(ConfigParameters.timezoneUpg);
            String delDuringUpgradePfile = dbEntry.get(ConfigParameters.delDuringUpgLocal);
            String addDuringUpgradePfile = dbEntry.get(ConfigParameters.addDuringUpgLocal);
            String delAfterUpgradePfile = dbEntry.get(ConfigParameters.delAfterUpgLocal);
            String addAfterUpgradePfile = dbEntry.get(ConfigParameters.addAfterUpgLocal);
            String rawBeforeAction = dbEntry.get(ConfigParameters.beforeActionLocal);
            String rawAfterAction = dbEntry.get(ConfigParameters.afterActionLocal);
            String customEnv = dbEntry.get(ConfigParameters.env);

            String sourceBase;

            // Outside UPGRADE mode the source side must pass several checks in order. The source
            // home must be a directory and match the SID, and it must yield an oracle base other
            // than "N/A" that is also a directory. The source TNS admin dir must then validate. In
            // UPGRADE mode sourceBase is just the "N/A" marker passed to the builder.
            if (!isUpgrade) {
                logger.debug("validating directories[" + prefix + "]");
                // Validate source_home
                if (!Utilities.validateDirectory(sourceHome, "source_home", logger)) {
                    gear.stopExecutionWithError();
                    break;
                }

                logger.debug("validating oracle_home and oracle_sid [" + prefix + "]");
                if (!ucv.validateOHSid(sourceHome, oracleSid, false)) {
                    gear.stopExecutionWithError();
                    break;
                }

                logger.debug("deriving oracle_base [" + prefix + "]");
                sourceBase = ucv.getOracleBase(sourceHome, oracleSid, false);
                if (sourceBase.equals("N/A")) {
                    gear.stopExecutionWithError();
                    break;
                }
                if (!Utilities.validateDirectory(sourceBase, "source_base", logger)) {
                    gear.stopExecutionWithError();
                    break;
                }

                if (!ucv.validateTNSFile(sourceTnsAdminDir, "source_tns_admin_dir")) {
                    gear.stopExecutionWithError();
                    break;
                }
            } else {
                sourceBase = "N/A";
            }

            String targetHome;

            logger.debug("looking for target_home [" + prefix + "]");
            // "N/A" marks a value not set for this entry, which then falls back to the global one.
            // The entry map must hold "N/A" rather than null for unset keys, or equals would throw
            // NullPointerException.
            if (dbEntry.get(ConfigParameters.targetHome).equals("N/A")) {
                targetHome = gTargetHome;
            } else {
                targetHome = dbEntry.get(ConfigParameters.targetHome);
            }

            String removeUnderParam;

            logger.debug("looking for remove_underscore_parameters [" + prefix + "]");
            String rawRemoveUnderParam;
            if (dbEntry.get(ConfigParameters.removeUnderscoreParametersLocal).equals("N/A")) {
                rawRemoveUnderParam = removeUnderParamGlobal;
            } else {
                rawRemoveUnderParam = dbEntry.get(ConfigParameters.removeUnderscoreParametersLocal);
            }
            // The resolved value, local over global, is checked with an extra "no" argument,
            // unlike the two-argument calls for the utlrp and time zone flags further down.
            removeUnderParam = ucv.validateYesNoValue(ConfigParameters.removeUnderscoreParametersLocal.getFullKey(),
                    rawRemoveUnderParam, "no");

            String targetBase;
            logger.debug("looking for target_base [" + prefix + "]");
            // Only the raw target base and version are picked here; the final values come from
            // findTargetBase and findTargetVersion once the instance has been checked.
            String rawTargetBase;
            if (dbEntry.get(ConfigParameters.targetBase).equals("N/A")) {
                rawTargetBase = gTargetBase;
            } else {
                rawTargetBase = dbEntry.get(ConfigParameters.targetBase);
            }

            logger.debug("looking for target_version [" + prefix + "]");
            String rawTargetVersion;
            if (dbEntry.get(ConfigParameters.targetVersion).equals("N/A")) {
                rawTargetVersion = gTargetVersion;
            } else {
                rawTargetVersion = dbEntry.get(ConfigParameters.targetVersion);
            }

            logger.debug("looking for before_upgrade action[" + prefix + "]");
            // Invalid local actions stop the run without printing the stderr messages used for the
            // global actions.
            UserAction beforeAction = ucv.validateAction(rawBeforeAction);
            if (!beforeAction.isValid()) {
                gear.stopExecutionWithError();
                break;
            }

            logger.debug("looking for after_upgrade action[" + prefix + "]");
            UserAction afterAction = ucv.validateAction(rawAfterAction);
            if (!afterAction.isValid()) {
                gear.stopExecutionWithError();
                break;
            }

            // Local pfiles are labelled with the short parameter name, not the full key used for
            // the global ones.
            Map<String, String> pfiles = new LinkedHashMap<>();
            pfiles.put(delDuringUpgradePfile, ConfigParameters.delDuringUpgLocal.getName());
            pfiles.put(addDuringUpgradePfile, ConfigParameters.addDuringUpgLocal.getName());
            pfiles.put(delAfterUpgradePfile, ConfigParameters.delAfterUpgLocal.getName());
            pfiles.put(addAfterUpgradePfile, ConfigParameters.addAfterUpgLocal.getName());

            // Example: in UPGRADE mode the instance is probed through targetHome, while any other
            // mode uses sourceHome.
            String oracleHome = isUpgrade ? targetHome : sourceHome;

            logger.debug("validating oracle_home and oracle_sid [" + prefix + "]");
            // Runs for every mode with isUpgrade as the flag; outside UPGRADE it receives the same
            // home, SID and flag as the earlier source check.
            if (!ucv.validateOHSid(oracleHome, oracleSid, isUpgrade)) {
                gear.stopExecutionWithError();
                break;
            }

            logger.debug("looking for database available [" + prefix + "]");
            // The probes below depend on this order: the database must be up before its name,
            // version, compatible value, CDB flag and instance name are queried. Each later probe
            // signals failure with null, which stops the run.
            if (!ucv.isDbUp(oracleHome, oracleSid)) {
                gear.stopExecutionWithError();
                break;
            }

            logger.debug("validating database name [" + prefix + "]");
            if (!ucv.validateDbName(oracleHome, oracleSid, dbName)) {
                gear.stopExecutionWithError();
                break;
            }

            String version;
            logger.debug("finding database version [" + prefix + "]");
            version = ucv.findDBVersion(oracleHome, oracleSid, dbName);
            if (version == null) {
                gear.stopExecutionWithError();
                break;
            }

            String compatible;
            logger.debug("finding database compatible [" + prefix + "]");
            compatible = ucv.findDBCompatible(oracleHome, oracleSid, dbName);
            if (compatible == null) {
                gear.stopExecutionWithError();
                break;
            }

            String isCDB;
            logger.debug("finding database cdb value [" + prefix + "]");
            // The source version is passed in along with the home and SID; the result is a string
            // compared case-insensitively with "yes" below.
            isCDB = ucv.findCDBValue(version, oracleHome, oracleSid, dbName);
            if (isCDB == null) {
                gear.stopExecutionWithError();
                break;
            }

            String instanceName;
            logger.debug("finding instance name [" + prefix + "]");
            instanceName = ucv.findInstanceName(oracleHome, oracleSid, dbName);
            if (instanceName == null) {
                gear.stopExecutionWithError();
                break;
            }

            logger.debug("getting inclusion list [" + prefix + "]");
            // A null PDB list is only fatal for a CDB. For a non-CDB, a null pdbs value passes
            // through to the builder.
            String pdbs = ucv.generatePdbList(rawPdbs, oracleHome, oracleSid, isCDB);
            if (isCDB.equalsIgnoreCase("yes") && pdbs == null) {
                gear.stopExecutionWithError();
                break;
            }

            logger.debug("deriving target home oracle_base [" + prefix + "]");
            // The target base is derived from the resolved target home and SID, with the raw local
            // or global value also passed in.
            targetBase = ucv.findTargetBase(targetHome, oracleSid, rawTargetBase);
            if (targetBase == null) {
                gear.stopExecutionWithError();
                break;
            }

            logger.debug("double checking target version [" + prefix + "]");
            // The target version is found, then validated on its own, then compared with the
            // source version. Example: a source version equal to the target makes
            // sourceTargetDifferent fail and the run stops.
            String targetVersion = ucv.findTargetVersion(rawTargetVersion, targetHome, oracleSid);
            if (targetVersion == null) {
                gear.stopExecutionWithError();
                break;
            }

            logger.debug("validating final target version [" + prefix + "]");
            if (!ucv.validateTargetVersion(targetVersion)) {
                gear.stopExecutionWithError();
                break;
            }

            logger.debug("comparing source/target version [" + prefix + "]");
            if (!ucv.sourceTargetDifferent(version, targetVersion)) {
                gear.stopExecutionWithError();
                break;
            }

            logger.debug("validating start time [" + prefix + "]");
            // The start time is checked here, so the builder below receives a value that already
            // passed validateStartTime.
            if (!ucv.validateStartTime(startTime)) {
                gear.stopExecutionWithError();
                break;
            }

            // The target home, target base and target TNS dir are checked on disk only in DEPLOY
            // and UPGRADE modes; other modes skip these checks.
            if (deployMode.equals(DeployMode.DEPLOY) || deployMode.equals(DeployMode.UPGRADE)) {
                logger.debug("validating upgrade-deploy directories[" + prefix + "]");
                if (!Utilities.validateDirectory(targetHome, "target_home", logger)) {
                    gear.stopExecutionWithError();
                    break;
                }

                if (!Utilities.validateDirectory(targetBase, "target_base", logger)) {
                    gear.stopExecutionWithError();
                    break;
                }

                if (!ucv.validateTNSFile(targetTnsAdminDir, "target_tns_admin_dir")) {
                    gear.stopExecutionWithError();
                    break;
                }
            }

            logger.debug("validating checklist file [" + prefix + "]");
            if (!ucv.validateCheckListFile(checklist)) {
                gear.stopExecutionWithError();
                break;
            }

            logger.debug("validating local pfiles [" + prefix + "]");
            // Local pfiles are checked only after every instance probe has passed; a failure here
            // stops the run.
            if (!checkPfiles(pfiles)) {
                gear.stopExecutionWithError();
                break;
            }

            String runUtlrp;
            logger.debug("validating utlrp run flag [" + prefix + "]");
            // Both flags use the two-argument validateYesNoValue form and never stop the run;
            // whatever string comes back is stored in the config.
            runUtlrp = ucv.validateYesNoValue(ConfigParameters.runUtlrp.getFullKey(), rawRunUtlrp);

            String timeZoneUpg;
            logger.debug("validating time zone upgrade run flag [" + prefix + "]");
            timeZoneUpg = ucv.validateYesNoValue(ConfigParameters.timezoneUpg.getFullKey(), rawTimezoneUpg);

            DbEdition dbEdition;
            logger.debug("Getting Database Edition [" + prefix + "]");
            dbEdition = ucv.getDbEdition(dbName, oracleHome, oracleSid);

            // A database reported as XE edition is rejected and stops the run; any other edition
            // value is passed to the builder.
            if (dbEdition == DbEdition.XE_EDITION) {
                gear.stopExecutionWithError();
                break;
            }

            logger.debug("validating custom environment [" + prefix + "]");
            if (!ucv.validateCustomEnv(customEnv)) {
                gear.stopExecutionWithError();
                break;
            }

            logger.debug("creating UpgradeConfig object for [" + prefix + "]");
            // Name, SID, version, compatible and deploy mode are given to the builder constructor.
            // The global pfiles and the global upgrade XML go into every entry's config unchanged.
            UpgradeConfig uc = new UpgradeConfigBuilder(
                    dbName,
                    oracleSid,
                    version,
                    compatible,
                    deployMode
            )
                    .isCDB(isCDB)
                    .pdbs(pdbs)
                    .startTime(startTime) // validated
                    .sourceHome(sourceHome)
                    .targetHome(targetHome)
                    .sourceBase(sourceBase)
                    .targetBase(targetBase)
                    .logDir(logDir)
                    .upgradeNode(upgradeNode)
                    .sourceTnsAdminDir(sourceTnsAdminDir)
                    .targetTnsAdminDir(targetTnsAdminDir)
                    .localDelDuringUpgradePFiles(delDuringUpgradePfile)
                    .localAddDuringUpgradePFiles(addDuringUpgradePfile)
                    .localDelAfterUpgradePFiles(delAfterUpgradePfile)
                    .localAddAfterUpgradePFiles(addAfterUpgradePfile)
                    .globalDelDuringUpgradePFiles(gDelDuringUpgradePfile)
                    .globalAddDuringUpgradePFiles(gAddDuringUpgradePfile)
                    .globalDelAfterUpgradePFiles(gDelAfterUpgradePfile)
                    .globalAddAfterUpgradePFiles(gAddAfterUpgradePfile)
                    .setGlobalUpgradeXML(gUpgradeXML)
                    .checkListFile(checklist)
                    .runUtlrp(runUtlrp)
                    .runTimeZoneUpg(timeZoneUpg)
                    .targetVersion(targetVersion)
                    .instanceName(instanceName)
                    .afterAction(afterAction)
                    .beforeAction(beforeAction)
                    .customEnv(customEnv)
                    .isRemoveUnderscoreParameters(removeUnderParam)
                    .dbEdition(dbEdition)
                    .build();
            logger.debug(dbName + " was successfully created");
            // A config is added only after every check for its entry has passed.
            upgradeConfigs.add(uc);
            logger.info(AppContext.lang.entxt("UCM_8", dbName, uc));
            logger.info(AppContext.lang.entxt("UCM_5", prefix), AppContext.lang.txt("UCM_5", prefix));
        }

        // Catches a break from any per-entry check. The error is logged in both English and the
        // user's language, and the gear's configs are left unset with no call to nextLink.
        if (gear.isStopExecution()) {
            logger.error(AppContext.lang.entxt("UCM_6"), AppContext.lang.txt("UCM_6"));
            return;
        }

        // With no database entries the loop is skipped, an empty list is stored and the chain
        // still moves on.
        gear.setUpgradeConfigs(upgradeConfigs);
        nextLink(gear);
    }

    /**
     * Files are checked in insertion order and the method returns false at the first one
     * Utilities.checkFile rejects, so later files are not checked. An empty map returns true.
     */
    private boolean checkPfiles(Map<String, String> pfiles) {
        for (Map.Entry<String, String> e : pfiles.entrySet()) {
            String pfile = e.getKey();
            String reference = e.getValue();
            if (!Utilities.checkFile(pfile, reference, logger)) {
                return false;
            }
        }
        return true;
    }
}
