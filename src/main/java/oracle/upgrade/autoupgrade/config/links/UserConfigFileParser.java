/*
 * Reads the user configuration file into memory, rejects it if two lines declare the same database
 * prefix, and keeps only the databases assigned to this host. It then fills a map of global
 * parameters and a map of local parameters for each of those databases, and hands both to the
 * settings gear. Missing optional values are stored as "N/A", and a final pass fails when an
 * overridable parameter has no value anywhere and cannot be derived. The steps in process must run
 * in order, because each one fills the prefix lists or maps that the next one reads.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.commonx.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.context.AppContext;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Loads all databases parameters from user configuration file. Performs
 * also some sanity checks.
 *
 */
public final class UserConfigFileParser extends CLILink {
    /**
     * All prefixes found in user configuration file
     */
    private final List<String> allPrefixes = new ArrayList<>();
    /**
     * Work only with prefixes local to this node
     */
    private final List<String> nodePrefixes = new ArrayList<>();
    /**
     * All global parameters
     */
    private final Map<ConfigParameter, String> globalParameters = new LinkedHashMap<>();
    /**
     * Local parameters of each database, keyed by prefix
     */
    private final Map<String, Map<ConfigParameter, String>> dbEntries = new LinkedHashMap<>();

    /**
     * Stores user configuration file in memory
     */
    private FileParser parser = null;

    /**
     * Local parameters.
     */
    private final List<ConfigParameter> localParams = Arrays.asList(ConfigParameters.dbName, ConfigParameters.sid,
            ConfigParameters.sourceHome, ConfigParameters.targetBase, ConfigParameters.startTime, ConfigParameters.pdbs,
            ConfigParameters.logDir, ConfigParameters.checkList, ConfigParameters.upgradeNode,
            ConfigParameters.sourceTnsAdminDir, ConfigParameters.targetTnsAdminDir, ConfigParameters.runUtlrp,
            ConfigParameters.timezoneUpg, ConfigParameters.delDuringUpgLocal, ConfigParameters.addDuringUpgLocal,
            ConfigParameters.delAfterUpgLocal, ConfigParameters.addAfterUpgLocal, ConfigParameters.beforeActionLocal,
            ConfigParameters.afterActionLocal, ConfigParameters.env, ConfigParameters.targetHome,
            ConfigParameters.targetVersion, ConfigParameters.removeUnderscoreParametersLocal);

    /**
     * Global parameters.
     */
    private final List<ConfigParameter> globalParams = Arrays.asList(ConfigParameters.upgradeXML,
            ConfigParameters.targetHome, ConfigParameters.targetVersion, ConfigParameters.beforeActionGlobal,
            ConfigParameters.afterActionGlobal, ConfigParameters.autoUpgLogDir, ConfigParameters.delDuringUpgGlobal,
            ConfigParameters.addDuringUpgGlobal, ConfigParameters.delAfterUpgGlobal, ConfigParameters.addAfterUpgGlobal,
            ConfigParameters.targetBase, ConfigParameters.removeUnderscoreParametersGlobal);

    @Override
    public final void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        // Later executions do no parsing and pass straight on, so the gear keeps the maps stored
        // by the first run.
        if (!gear.isFirstExecution()) {
            logger.info(AppContext.lang.entxt("SKIPPING_LINK", getClass().getName()));
            nextLink(gear);
            return;
        }
        logger.debug(getClass().getName());
        try {
            parser = FileParser.newInstance(gear.getUserConfigFile());
            logger.info(AppContext.lang.entxt("UCF_DEFINITION", String.join(Constants.NEW_LINE, parser.getLines())));
        } catch (IOException e) {
            System.err.println(AppContext.lang.txt("UCF_INV_FILE", gear.getUserConfigFile()));
            logger.error(AppContext.lang.entxt("UCF_INV_FILE", gear.getUserConfigFile()));
            // Each error path stops the gear and returns without calling nextLink, so no later
            // link runs.
            gear.stopExecutionWithError();
            return;
        }

        if (gear.isDebug()) {
            for (String line : parser.getLines()) {
                System.out.println(line);
            }
        }

        // Must come before the node filter, because this call is what fills allPrefixes.
        if (findDuplicateEntries(logger, gear.getUserConfigFile())) {
            System.err.println(AppContext.lang.txt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()));
            logger.error(AppContext.lang.entxt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()));
            gear.stopExecutionWithError();
            return;
        }

        if (loadJobsMetadataOfCurrentNode(logger)) {
            System.err.println(AppContext.lang.txt("UCF_NO_DATABASES", gear.getUserConfigFile()));
            logger.error(AppContext.lang.entxt("UCF_NO_DATABASES", gear.getUserConfigFile()));
            gear.stopExecutionWithError();
            return;
        }

        logger.debug(" all prefixes: " + String.join(" ", allPrefixes));
        logger.debug("node prefixes: " + String.join(" ", nodePrefixes));

        // Exceptions thrown by this call and the next two are not caught here and leave process
        // without calling nextLink.
        loadGlobalParameters(logger);

        loadDBEntriesInMap(logger);

        // Runs only after both maps are full, because it compares the global value with each
        // database's local value.
        doubleCheckParameters(logger);

        gear.setGlobalParameters(globalParameters);
        gear.setDbEntries(dbEntries);

        nextLink(gear);
    }

    /**
     * Check parameters that are overridable locally: fails when a parameter
     * is defined neither globally nor locally and cannot be derived.
     *
     * @param logger current logger
     */
    private void doubleCheckParameters(final UpgLogger logger) {
        List<ConfigParameter> allParams = new ArrayList<>();
        allParams.addAll(globalParams);
        allParams.addAll(localParams);

        for (ConfigParameter param: allParams) {
            // Parameters that cannot be overridden locally are left to the mandatory checks in the
            // load methods.
            if (!param.isLocalOverridable()) { continue;}

            String globalValue = globalParameters.get(param);
            // Every database loaded for this node is checked. The prefix is set to each database
            // in turn, so getFullKey names the database being checked.
            for (Map.Entry<String, Map<ConfigParameter, String>> entry : dbEntries.entrySet()) {
                String localValue = entry.getValue().get(param);
                param.setPrefix(entry.getKey());

                // "N/A" is the marker that the load methods store for an absent optional value, so
                // this tests for absence rather than for a real setting.
                boolean notGloballyDefined = globalValue.equals("N/A");
                boolean notLocallyDefined = localValue.equals("N/A");
                boolean notDerivable = !param.isDerivable();
                if( notGloballyDefined && notLocallyDefined && notDerivable) {
                    System.err.println(AppContext.lang.txt("UCF_PARAM_NO_VAL", param.getFullKey()));
                    logger.error(AppContext.lang.entxt("UCF_PARAM_NO_VAL", param.getFullKey()));
                    throw new IllegalStateException("Missing parameter");
                }
            }
        }
    }

    /**
     * Load all DBs in an internal map
     *
     * @param logger current logger
     */
    private void loadDBEntriesInMap(final UpgLogger logger) {
        logger.info(AppContext.lang.entxt("UCF_LOAD_DB_ENTRY"));

        for (String prefix : nodePrefixes) {
            Map<ConfigParameter, String> map = new HashMap<>();

            for (ConfigParameter param : localParams) {
                //Ensure it is correct
                if (!param.isLocal()) {
                    throw new RuntimeException("Non-local parameter in local parameters list " + param.getName());
                }

                String propValue = parser.getPropertyValue(prefix, param.getName());
                // Setting the prefix before getFullKey makes error and info messages name this
                // database; the parameter objects are shared, so the last prefix set stays on
                // them.
                param.setPrefix(prefix);

                // A mandatory parameter missing for any one database aborts the whole load with an
                // exception, not a gear stop.
                if (!param.isOptional() && propValue == null) {
                    System.err.println(AppContext.lang.txt("UCF_LOCAL_PARAM_NO_VAL", param.getFullKey()));
                    logger.error(AppContext.lang.entxt("UCF_LOCAL_PARAM_NO_VAL", param.getFullKey()));
                    throw new IllegalArgumentException("Missing mandatory parameter");
                } else if (propValue == null) {
                    logger.info(AppContext.lang.entxt("UCF_LOCAL_PARAM_NO_VAL_2", param.getName()));
                    map.put(param, "N/A");
                } else {
                    logger.info(AppContext.lang.entxt("UCF_LOCAL_PARAM", param.getFullKey()));
                    map.put(param, propValue);
                }
            }

            this.dbEntries.put(prefix, map);
        }
    }

    /**
     * Load all global parameters in an internal map
     *
     * @param logger current logger
     */
    private void loadGlobalParameters(final UpgLogger logger) {
        logger.info(AppContext.lang.entxt("UCF_LOAD_GLOBAL_PARAMS"));

        for (ConfigParameter param : globalParams) {
            //Ensure it is what expected
            if (!param.isGlobal()) {
                throw new RuntimeException("Non-global parameter in global parameters list " + param.getName());
            }

            // Global values are read under the fixed prefix "global", e.g. the line
            // global.<name>=value.
            String propValue = parser.getPropertyValue("global", param.getName());
            param.setPrefix("global");

            if (!param.isOptional() && propValue == null) {
                logger.error(AppContext.lang.entxt("UCF_GLOBAL_PARAM_NO_VAL", param.getFullKey()));
                System.err.println(AppContext.lang.entxt("UCF_GLOBAL_PARAM_NO_VAL", param.getFullKey()));
                throw new IllegalStateException("Missing mandatory parameter");
            } else if (propValue == null) {
                logger.info(AppContext.lang.entxt("UCF_GLOBAL_PARAM_NO_VAL_2", param.getName()));
                globalParameters.put(param, "N/A");
            } else {
                logger.info(AppContext.lang.entxt("UCF_GLOBAL_PARAM", param.getFullKey()));
                globalParameters.put(param, propValue);
            }
        }
    }

    /**
     * Loads jobs metadata of current node
     *
     * @param logger current logger
     * @return true if it has no databases
     */
    private boolean loadJobsMetadataOfCurrentNode(final UpgLogger logger) {
        String host;
        try {
            // The host name is matched exactly against each database's upgrade node value; if it
            // cannot be resolved, only databases set to "localhost" are kept.
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
            logger.warn(AppContext.lang.entxt("CONFIG_LOAD_PREFIX_ERR", host), e,
                    AppContext.lang.txt("CONFIG_LOAD_PREFIX_ERR", host));
        }
        final String currentHost = host;
        logger.info(AppContext.lang.entxt("CONFIG_HOST_NAME", currentHost));
        logger.info(AppContext.lang.entxt("CONFIG_LOAD_JOBS"), AppContext.lang.txt("CONFIG_LOAD_JOBS"));

        for (String prefix : allPrefixes) {
            String cNode = parser.getPropertyValue(prefix, ConfigParameters.upgradeNode.getName());
            String dbName = parser.getPropertyValue(prefix, ConfigParameters.dbName.getName());
            // A database without an upgrade node value is skipped and logged, not treated as an
            // error.
            if (cNode == null) {
                logger.info(AppContext.lang.entxt("CONFIG_EXCLUDE_JOB", dbName, "Not present"),
                        AppContext.lang.txt("CONFIG_EXCLUDE_JOB", dbName, "Not present"));
                continue;
            }

            if (!cNode.equals("localhost") && !cNode.equals(currentHost)) {
                logger.info(AppContext.lang.entxt("CONFIG_EXCLUDE_JOB", dbName, cNode),
                        AppContext.lang.txt("CONFIG_EXCLUDE_JOB", dbName, cNode));
                continue;
            }

            this.nodePrefixes.add(prefix);
        }
        // True means no database runs on this node, which process treats as a fatal error.
        return this.nodePrefixes.size() == 0;
    }

    /**
     * Look for duplicate prefixes in user configuration file
     *
     * @param logger current logger
     * @param userConfigFile user configuration file
     * @return true if it has duplicates, false otherwise
     */
    private boolean findDuplicateEntries(UpgLogger logger, final String userConfigFile) {
        //Check for duplicate entries
        for (String line : parser.getLines()) {
            // Blank lines, "#" comments and lines with no dot carry no prefix and are ignored.
            if (line.equals("") || line.startsWith("#") || line.indexOf(".") == -1) {
                continue;
            }
            //Get most left part (prefix.{...})
            String prefix = line.substring(0, line.indexOf("."));

            //Found a new {database}.dbname parameter
            if (!line.contains(ConfigParameters.dbName.getName())) {
                continue;
            }

            if (allPrefixes.contains(prefix)) {
                System.err.println(AppContext.lang.txt("CONFIG_DUPLICATE_PREFIX", prefix));
                logger.error(AppContext.lang.entxt("CONFIG_DUPLICATE_PREFIX", prefix),
                        AppContext.lang.txt("CONFIG_DUPLICATE_PREFIX", prefix));
                return true;
            }

            allPrefixes.add(prefix);
        }
        logger.info(AppContext.lang.entxt("UCF_NO_DUPLICATES", userConfigFile));
        return false;
    }
}
