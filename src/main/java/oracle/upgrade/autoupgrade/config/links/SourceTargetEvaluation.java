/*
 * On the first execution only, decides whether an upgrade can switch to fast deploy and, when a
 * password is being loaded, whether the job is a deploy or an upgrade. Each prefix in the builder
 * map is classed as SOURCE when it has cloned databases or its database is open in the source
 * home. It is classed TARGET when the database is open in migrate mode in the target home, and
 * null otherwise. The count of SOURCE entries then sets the deploy mode on the gear before the
 * next link runs.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import oracle.commons.config.parser.FileParser;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeSourceDBValidator;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

public class SourceTargetEvaluation extends CLILink<UpgradeSettingsGear> {

    private final Language lang = Language.getInstance();

    @Override
    public void process(UpgradeSettingsGear gear) {
        DeployMode depMode = gear.getDeployMode();
        UpgLogger logger = gear.getLogger();
        final boolean notFirstExecution = !gear.isFirstExecution();
        final boolean couldBeFastDeploy = (depMode == DeployMode.UPGRADE);
        final boolean isLoadPassword = gear.isLoadPassword();
        // Runs only on the first execution, and only when the mode is UPGRADE or a password is
        // being loaded; otherwise the skip is logged and the gear passes on unchanged.
        if (notFirstExecution || (!couldBeFastDeploy && !isLoadPassword)) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }

        FileParser parser = gear.getConfigFileParser();
        // Global target home, used for any prefix without its own; "N/A" marks an absent value
        // throughout this method.
        final String globalTarget = parser.getOrDefault(UpgradeConfigParameters.targetHome.getGlobalKey(), "N/A");

        String sid, sourceHome, sourceTnsAdmin, sourceLdapAdmin, targetHome;
        String targetCDB, targetTnsAdmin, targetLdapAdmin;

        // Starts true and is cleared by any prefix that fails the home check, so a single such
        // prefix disables fast deploy for all of them.
        boolean validScenarioForFastDeploy = true;
        final Map<String, ExecutionEnv.SelectDB> prefixMap = new HashMap<>();
        final Map<String, UpgradeConfigBuilder> map = gear.getBuilderMap();
        for (Map.Entry<String, UpgradeConfigBuilder> e : map.entrySet()) {
            final String prefix = e.getKey();
            final UpgradeConfigBuilder ucBuilder = e.getValue();

            if (!ucBuilder.getClonedDBs().isEmpty()) {
                /*
                 * If the prefix contains cloned databases we are in source for
                 * the rest of the execution
                 */
                prefixMap.put(prefix, ExecutionEnv.SelectDB.SOURCE);
                continue;
            }
            // Obtain elements for prefix
            sid = parser.getOrDefault(UpgradeConfigParameters.sid.getLocalKey(prefix), "N/A");
            sourceHome = parser.getOrDefault(UpgradeConfigParameters.sourceHome.getLocalKey(prefix), "N/A");
            sourceTnsAdmin = parser.getOrDefault(UpgradeConfigParameters.sourceTnsAdminDir.getLocalKey(prefix), "N/A");
            sourceLdapAdmin = parser.getOrDefault(UpgradeConfigParameters.sourceLdapAdminDir.getLocalKey(prefix),
                    "N/A");
            targetHome = parser.getOrDefault(UpgradeConfigParameters.targetHome.getLocalKey(prefix), globalTarget);
            targetCDB = parser.getOrDefault(UpgradeConfigParameters.targetCdb.getLocalKey(prefix), "N/A");
            boolean isTargetCDBDefined = !targetCDB.equalsIgnoreCase("N/A");
            // Without target_cdb, equal source and target homes rule out fast deploy. This
            // includes both being "N/A", since the strings then match.
            if (!isTargetCDBDefined) {
                // source and target must not be equal
                boolean sourceEqualThanTarget = sourceHome.trim().equalsIgnoreCase(targetHome.trim());
                validScenarioForFastDeploy &= (!sourceEqualThanTarget);
            }
            // Check Source
            Optional<DBStatus> stat = getDBStatus(sid, sourceHome, sourceTnsAdmin, sourceLdapAdmin, gear, prefix,
                    UpgradeConfigParameters.sourceBase);
            DBStatus statDB = stat.orElse(null);
            // A database open in the source home is classed SOURCE, and its target side is not
            // checked.
            if (statDB == DBStatus.OPEN) {
                prefixMap.put(prefix, ExecutionEnv.SelectDB.SOURCE);
                continue;
            }
            // Check Target
            targetTnsAdmin = parser.getOrDefault(UpgradeConfigParameters.targetTnsAdminDir.getLocalKey(prefix), "N/A");
            targetLdapAdmin = parser.getOrDefault(UpgradeConfigParameters.targetLdapAdminDir.getLocalKey(prefix),
                    "N/A");
            stat = getDBStatus(sid, targetHome, targetTnsAdmin, targetLdapAdmin, gear, prefix,
                    UpgradeConfigParameters.targetBase);
            statDB = stat.orElse(null);
            // Only OPEN_MIGRATE in the target home counts as TARGET. Any other status, or no
            // status because the SID or home is "N/A", leaves a null entry.
            if (statDB == DBStatus.OPEN_MIGRATE) {
                prefixMap.put(prefix, ExecutionEnv.SelectDB.TARGET);
            } else
                prefixMap.put(prefix, null);
        }

        long dbsOpenInSource = prefixMap.values().stream().filter(dbStatus -> dbStatus == ExecutionEnv.SelectDB.SOURCE)
                .count();

        // prefixMap has one entry per builder key, so this is true only when every prefix is
        // SOURCE. For three prefixes with two SOURCE and one TARGET, all is false and any is true.
        boolean allDbsOpenInSource = (dbsOpenInSource == gear.getBuilderMap().keySet().size());
        boolean anyDbsOpenInSource = (dbsOpenInSource > 0);

        if (couldBeFastDeploy && allDbsOpenInSource && validScenarioForFastDeploy) {
            logger.info(lang.entxt("STE_M1"));
            gear.setDeployMode(DeployMode.FAST_DEPLOY);
        }

        // This runs after the fast-deploy check, so when a password is loaded it overrides
        // FAST_DEPLOY: DEPLOY if any database is open in source, UPGRADE if none is.
        if (isLoadPassword) {
            gear.setDeployMode(anyDbsOpenInSource ? DeployMode.DEPLOY : DeployMode.UPGRADE);
        }

        nextLink(gear);
    }

    /**
     * Asks UpgradeSourceDBValidator for the status only when both SID and home are known, and
     * returns empty otherwise. configParameter selects which Oracle base the gear resolves for the
     * prefix.
     */
    private Optional<DBStatus> getDBStatus(String sid, String oracleHome, String tnsAdmin, String ldapAdmin,
            UpgradeSettingsGear gear, String prefix, ConfigParameter configParameter) {
        if (!sid.equals("N/A") && !oracleHome.equals("N/A")) {
            UpgradeSourceDBValidator dbValidator = new UpgradeSourceDBValidator(oracleHome, sid,
                    gear.getOracleBaseOrElse(prefix, configParameter), tnsAdmin, ldapAdmin, gear, true, null);
            return Optional.of(dbValidator.getDbStatus());
        }
        return Optional.empty();

    }

}
