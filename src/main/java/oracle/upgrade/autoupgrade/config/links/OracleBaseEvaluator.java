/*
 * On the first execution, works out a source and a target ORACLE_BASE for each prefix in the
 * gear's builder map and stores them in a map on the gear. Each value is the configured base, or
 * the output of the orabase utility run in the matching home, or "N/A" when neither is available.
 * Depending on the deploy mode, one of the two values is then checked. An "N/A" there stops
 * startup with a ConfigurationError whose message depends on the setup. PrefixesCalculator must
 * have filled the builder map first.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.HashMap;
import java.util.Map;

import oracle.commonx.config.CLILink;
import oracle.commonx.config.OhUtility;
import oracle.commonx.config.OracleHomeValidator;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigUtils;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.commons.config.parser.FileParser;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

public class OracleBaseEvaluator extends CLILink<UpgradeSettingsGear> {
    /**
     * Set at the start of each process call and used by evaluateOracleBase to log before it
     * throws.
     */
    private UpgLogger logger;
    private final Language lang = Language.getInstance();

    @Override
    public void process(UpgradeSettingsGear gear) {
        this.logger = gear.getLogger();
        DeployMode deployMode = gear.getDeployMode();
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        FileParser configFileParser = gear.getConfigFileParser();
        Map<String, String[]> oracleBaseMap = new HashMap<>();
        // The map is attached to the gear before it is filled, so entries added in the loop are
        // visible through the gear.
        gear.setOracleBaseMap(oracleBaseMap);
        Map<String, UpgradeConfigBuilder> builderMap = gear.getBuilderMap();
        for (String prefix : builderMap.keySet()) {
            logger.debug("deriving ORACLE_BASE values for prefix [" + prefix + "]");
            String orabaseSource = getOracleBaseValue(configFileParser,
                    prefix,
                    UpgradeConfigParameters.sourceHome,
                    UpgradeConfigParameters.sourceBase,
                    logger);
            String orabaseTarget = getOracleBaseValue(configFileParser,
                    prefix,
                    UpgradeConfigParameters.targetHome,
                    UpgradeConfigParameters.targetBase,
                    logger);
            // Index 0 holds the source base and index 1 holds the target base.
            oracleBaseMap.put(prefix, new String[]{orabaseSource, orabaseTarget});
            // This call can throw on any prefix, which leaves later prefixes out of the map.
            reportErrors(deployMode, orabaseSource, orabaseTarget, prefix, gear, configFileParser);
        }
        nextLink(gear);
    }

    /**
     * With no deploy mode nothing is checked. Upgrade or post-fixups, or a relocate prefix in
     * deploy mode, checks the target. Every other case checks the source, passing the relocate
     * flag along. For example, a relocate prefix in analyze mode checks the source with the flag
     * set.
     */
    private void reportErrors(DeployMode deployMode, String orabaseSource, String orabaseTarget, String prefix, UpgradeSettingsGear gear, FileParser configFileParser) {
        if (deployMode == null) {
            return;
        }
        boolean isRelocatePrefix = DBLinkResolver.isRelocatePrefix(gear, prefix);
        boolean isRelocateDeployPrefix = isRelocatePrefix && deployMode.isDeploy();
        if (deployMode.isUpgradeOrPostFixups() || isRelocateDeployPrefix) {
            evaluateOracleBase(
                    orabaseTarget,
                    UpgradeConfigUtils.getValueOrDefault(configFileParser, UpgradeConfigParameters.targetHome, prefix, "N/A"),
                    prefix, gear, false);
        } else {
            evaluateOracleBase(
                    orabaseSource,
                    UpgradeConfigUtils.getValueOrDefault(configFileParser, UpgradeConfigParameters.sourceHome, prefix, "N/A"),
                    prefix, gear, isRelocatePrefix);
        }
    }

    /**
     * Acts only on the exact "N/A" value, so any other string passes, including whatever
     * runUtility returned.
     */
    private void evaluateOracleBase(String oracleBase, String oracleHome, String prefix, UpgradeSettingsGear gear, boolean isRelocatePrefix) {
        if (oracleBase.equals("N/A")) {
            // This path is used only inside the error messages: <home>/bin/orabase, with ".exe"
            // added on Windows.
            String oraBaseUtil = String.join(Constants.FILE_SEP,
                    oracleHome,
                    "bin",
                    "orabase" + (Constants.IS_WINDOWS ? ".exe" : ""));
            String globalUserLog = String.join(Constants.FILE_SEP,
                    gear.getLogsBase(),
                    "autoupgrade_user.log");
            // With no home configured, UCM_21_A is raised, because no utility path can be
            // suggested.
            if (oracleHome.equals("N/A")) {
                logger.error(lang.entxt("UCM_21_A", prefix));
                throw new ConfigurationError(lang.txt("UCM_21_A", prefix));
            }
            // The deploy mode cannot be null here, because reportErrors returns early when it is.
            boolean isRelocateAnalyze = isRelocatePrefix && !gear.getDeployMode().isDeploy();
            if (isRelocateAnalyze) {
                logger.error(lang.entxt("UCM_21", oraBaseUtil, prefix, globalUserLog));
                throw new ConfigurationError(lang.txt("UCM_21", oraBaseUtil, prefix, globalUserLog));
            }
            logger.error(lang.entxt("UCM_20", oraBaseUtil, prefix, globalUserLog));
            throw new ConfigurationError(lang.txt("UCM_20", oraBaseUtil, prefix, globalUserLog));
        }
    }

    /**
     * An explicitly configured base always wins, even when no home is set. For example, with no
     * base and a home of "/u01/h", the orabase utility is run in /u01/h. With neither set, the
     * result is "N/A". A configured value that is literally "N/A" counts as missing.
     */
    static String getOracleBaseValue(FileParser configFileParser, String prefix, ConfigParameter homeParam, ConfigParameter baseParam, UpgLogger logger) {
        String oracleHome = UpgradeConfigUtils.getValueOrDefault(configFileParser, homeParam, prefix, "N/A");
        String oracleBase = UpgradeConfigUtils.getValueOrDefault(configFileParser, baseParam, prefix, "N/A");
        if (!oracleBase.equals("N/A")) {
            return oracleBase;
        }
        return oracleHome.equals("N/A") ? "N/A"
                : OracleHomeValidator.runUtility(oracleHome, OhUtility.orabase, logger);
    }
}
