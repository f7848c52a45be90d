/*
 * Picks the configuration prefixes whose databases belong to this host, on the first execution
 * only. Each prefix's upgrade node is compared with three hostname candidates, and a prefix with
 * no upgrade node set counts as local. Each selected prefix gets an empty UpgradeConfigBuilder,
 * and its upgrade node is set to the canonical hostname. The builder map and the hostname are
 * stored on the gear, where later links such as OracleBaseEvaluator iterate the map keys. If no
 * prefix matches, startup stops with a ConfigurationError.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commonx.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.commons.config.parser.FileParser;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commons.context.HWUtils;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

public class PrefixesCalculator extends CLILink {

    private final Language lang = Language.getInstance();
    /**
     * Set in process and read by findCurrentHostnameDatabases, so the helper relies on process
     * running first.
     */
    private UpgLogger logger = null;

    @Override
    public void process(SettingsGear gear) {
        logger = gear.getLogger();
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        logger.debug(getClass().getName());
        String canonicalHostname = HWUtils.findCanonicalHostname(logger);
        String hostname = HWUtils.findHostname(logger);
        String osHostname = HWUtils.osHostname(logger);
        // A node value that equals any of the three names is accepted, for example a short host
        // name when the canonical name is fully qualified.
        List<String> hostnameCandidates = Arrays.asList(canonicalHostname, hostname, osHostname);
        FileParser parser = gear.getConfigFileParser();
        List<String> allPrefixes = gear.getDirtyPrefixes();
        List<String> nodePrefixes = findCurrentHostnameDatabases(allPrefixes, parser, hostnameCandidates);
        logger.info(" all prefixes: " + String.join(" ", allPrefixes));
        logger.info(" hostname: " + hostname);
        // The error names the user configuration file.
        if (nodePrefixes.size() == 0) {
            logger.errorBoth("UCF_NO_DATABASES", gear.getUserConfigFile());
            throw new ConfigurationError(lang.txt("UCF_NO_DATABASES", gear.getUserConfigFile()));
        }
        logger.info(" all prefixes: " + String.join(" ", allPrefixes));
        logger.info("node prefixes: " + String.join(" ", nodePrefixes));
        Map<String, UpgradeConfigBuilder> builderMap = new HashMap<>();
        for (String prefix : nodePrefixes) {
            builderMap.put(prefix, new UpgradeConfigBuilder());
            // The stored upgrade node is replaced by the canonical hostname, whether the match
            // came from "localhost" or from another candidate, and is marked as processed.
            ConfigParameters.upgradeNode.setValue(prefix, canonicalHostname, logger).setProcessed();
        }
        gear.setBuilderMap(builderMap);
        gear.setHostname(canonicalHostname);
        nextLink(gear);
    }

    /**
     * Keeps the order of allPrefixes. Every prefix that is excluded is logged with its sid.
     */
    private List<String> findCurrentHostnameDatabases(List<String> allPrefixes, FileParser parser, List<String> hostnames) {
        List<String> nodePrefixes = new ArrayList<>();
        for (String prefix : allPrefixes) {
            String localKey = ConfigParameters.upgradeNode.getLocalKey(prefix);
            // A prefix with no upgrade node key defaults to "localhost" and is therefore kept.
            String cNode = parser.getOrDefault(localKey, "localhost");
            String sid = parser.getPropertyValue(prefix, ConfigParameters.sid.getName());
            if (cNode == null) {
                // A null node value excludes the prefix, and the literal text "cNode" is logged as
                // the node name.
                logger.infoBoth("CONFIG_EXCLUDE_JOB", sid, "cNode");
                continue;
            }
            if (cNode.equals("localhost")) {
                nodePrefixes.add(prefix);
                continue;
            }
            // The match is an exact, case-sensitive String.equals against each candidate.
            if (hostnames.contains(cNode)) {
                nodePrefixes.add(prefix);
                continue;
            }
            logger.infoBoth("CONFIG_EXCLUDE_JOB", sid, cNode);
        }
        return nodePrefixes;
    }
}
