/*
 * Runs the srvctl utility for one database unique name and exposes the results through
 * SrvctlScannable, while spfile, node and cluster questions go to a DBValidable. Each command is
 * built as "<verb> database <-d|-db> <name>", with "-d" for major version 11 and "-db" otherwise.
 * getUtility runs the command and returns the raw output, or null when the run fails or a call
 * that expects output prints nothing. The second constructor picks the version from the source or
 * target by the env's SelectDB and sets no validator, so the four delegating methods depend on the
 * first constructor.
 */
package oracle.upgrade.autoupgrade.config.rac;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.DBValidable;
import oracle.upgrade.autoupgrade.config.ProcessExecutor;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3115;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

public class SrvctlConfig implements SrvctlScannable {
    private final Language lang = Language.getInstance();
    private final String dbName;
    private final UpgLogger logger;
    private final ExecutionEnv env;
    private final ExecuteProcess executeProcess;
    private final String dOrDb;
    private final DBValidable dbValidator;

    /**
     * Creates a srvctl config for the given Oracle home
     *
     * @param logger logger
     * @param oracleHome oracleHome
     * @param version oracle version
     * @param dbValidator dbValidator
     */
    public SrvctlConfig(UpgLogger logger, String oracleHome, String version, DBValidable dbValidator) {
        // The unique name comes from the validator, so the validator must be non-null here.
        this.dbName = dbValidator.getDbUniqueName();
        this.logger = logger;
        this.env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
        this.executeProcess = new ExecuteProcess(env, logger);
        // Major version 11 selects the older "-d" flag; any other major version uses "-db".
        this.dOrDb = (Utilities.getMajorVersion(version) == 11) ? "-d" : "-db";
        this.dbValidator = dbValidator;
    }

    public SrvctlConfig(UpgradeConfig uc, ExecutionEnv env, UpgLogger logger) {
        this.dbName = uc.getDbUniqueName();
        this.logger = logger;
        this.env = env;
        this.executeProcess = new ExecuteProcess(env, logger);
        String version;
        if (env.getSelectDB() == ExecutionEnv.SelectDB.SOURCE) {
            version = uc.getSourceVersion();
        } else {
            version = uc.getTargetVersion();
        }
        if (Utilities.getMajorVersion(version) == 11) {
            this.dOrDb = "-d";
        } else {
            this.dOrDb = "-db";
        }
        this.dbValidator = null;
    }

    /**
     * Sets an environment variable in srvctl
     *
     * The variable is only updated when it is already defined
     * in srvctl with a different value
     *
     * @param envKey  for instance, TNS_ADMIN
     * @param envValue for instance, /basedir/network/admin
     * @throws AutoUpgException UPG-3115
     */
    public void setEnvVarsInSRVCTL(final String envKey, final String envValue) throws AutoUpgException {
        // For example, key TNS_ADMIN and value /x give "setenv database -db NAME -env
        // TNS_ADMIN=/x". The command is built up front but runs only when the current value
        // differs.
        final List<String> additionalCmd = Arrays.asList(
                "setenv", "database", dOrDb, dbName, "-env",
                String.format("%s=%s", envKey, envValue));

        try {
            final Optional<String> currentTnsAdmin = getEnvVarsInSrvctl(envKey);
            // No key, so we do not have it inside srvctl
            if (!currentTnsAdmin.isPresent()) {
                return;
            }
            // equal value, so no need to set the key-> value
            if (currentTnsAdmin.get().equals(envValue)) {
                return;
            }
            logger.infoBoth("SRVCTL_SET_ENV", envKey, currentTnsAdmin.get(), envValue);
            // Runs with expectOutput false, so a successful setenv that prints nothing is not
            // treated as a failure.
            getUtility(additionalCmd, false);
        } catch (UpgException e) {
            // Any UpgException from the lookup or the run is rethrown as UPG3115 carrying the key.
            throw new UPG3115(e, envKey);
        }
    }

    @Override
    public String getSrvctlConfigOutput() throws UpgException {
        final List<String> additionalCmd = Arrays.asList("config", "database", dOrDb, dbName);
        return getUtility(additionalCmd, true);
    }


    @Override
    public String getEnvVarsInSrvctl() throws UpgException {
        final List<String> additionalCmd = Arrays.asList("getenv", "database", dOrDb, dbName);
        return getUtility(additionalCmd, true);
    }

    @Override
    public Optional<String> getEnvVarsInSrvctl(String envKey) throws UpgException {
        final String output = getEnvVarsInSrvctl();
        if (output == null) {
            return Optional.empty();
        }
        // Matches the key followed by "=" with optional spaces around it; group 1 is the rest of
        // that line, for example "/x" from "TNS_ADMIN = /x".
        final Pattern tnsPattern = Pattern.compile(envKey + "\\s*=\\s*(.*)$", Pattern.MULTILINE);
        final Matcher matcher = tnsPattern.matcher(output);
        if (matcher.find()) {
            return Optional.of(matcher.group(1));
        }
        return Optional.empty();
    }

    @Override
    public String getInstancesStatus() throws UpgException {
        final List<String> additionalCmd = Arrays.asList("status", "database", dOrDb, dbName);
        return getUtility(additionalCmd, true);
    }


    @Override
    public List<String> getSpfileLocation() {
        return dbValidator.getSpfileInfo();
    }

    @Override
    public String getSpfileLocationFromQuery() {
        return dbValidator.getSpfileFromQuery();
    }

    @Override
    public List<String> getNodeInstanceInfo() {
        return dbValidator.getNodeInstanceInfo();
    }

    @Override
    public boolean isClusterDatabase() {
        return dbValidator.findClusterDatabaseValue();
    }


    /**
     * A failed run, or an empty result when output is expected, is logged with the command and its
     * raw output and returned as null, so callers see null for those cases rather than an
     * exception.
     */
    private String getUtility(final List<String> additionalCmd, final boolean expectOutput) throws UpgException {
        final String utility = "srvctl";
        final ExecuteProcess.ProcessResult pResult = ProcessExecutor.runOracleUtility(env, executeProcess, utility, additionalCmd, false, true);
        if (!pResult.wasSuccessful() || (expectOutput && pResult.hadNoOutput())) {
            logger.info("utility: " + utility+  " others: " + additionalCmd);
            logger.info("result of srvctl " + pResult.getRawOutput());
            final String msgeng = lang.entxt("SRVCTL_NOTAVAILABLE");
            final String msgloc = lang.txt("SRVCTL_NOTAVAILABLE");
            logger.info(msgeng, msgloc);
            return null;
        }
        return pResult.getRawOutput();
    }

    @Override
    public String toString() {
        return "SrvctlConfig{" +
                "dbName='" + dbName + '\'' +
                ", logger=" + logger +
                ", lang=" + lang +
                ", env=" + env +
                ", executeProcess=" + executeProcess +
                ", dOrDb='" + dOrDb + '\'' +
                ", dbValidator=" + dbValidator +
                '}';
    }



}
