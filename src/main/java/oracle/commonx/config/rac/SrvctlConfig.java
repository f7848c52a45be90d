/*
 * Runs srvctl against one database, named by its db_unique_name, to read its configuration, status
 * and environment variables and to change one variable. The Oracle release picks the flag
 * spelling: major version 11 uses -d and -T, and any other version uses -db and -env. Every
 * command goes through getUtility, which runs srvctl, or srvctl.bat on Windows, and turns a launch
 * failure or an unusable result into COM135. Spfile, node and cluster facts are not queried here
 * but read from the RacConfigInfo given at construction.
 */
package oracle.commonx.config.rac;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.RacConfigInfo;
import oracle.commons.utils.errors.COM105;
import oracle.commons.utils.errors.COM135;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.ProcessExecutor;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

public class SrvctlConfig implements SrvctlScannable {
    private final Language lang;

    private final String dbName;
    private final UpgLogger logger;
    private final ExecutionEnv env;
    private final ExecuteProcess executeProcess;
    /**
     * Chosen once per instance, and every command reuses them.
     */
    private final String dOrDb;

    private final String envOrT;

    private final RacConfigInfo racInfo;

    public SrvctlConfig(UpgLogger logger, String oracleHome, String version, RacConfigInfo racInfo) {
        this.lang = Language.getInstance();
        this.dbName = racInfo.getDbUniqueName();
        this.logger = logger;
        // An environment with only the Oracle home set; the database name comes from racInfo.
        this.env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
        this.executeProcess = new ExecuteProcess(this.env, logger);
        this.dOrDb = Utilities.getMajorVersion(version) == 11 ? "-d" : "-db";
        this.envOrT = Utilities.getMajorVersion(version) == 11 ? "-T" : "-env";
        this.racInfo = racInfo;
    }

    public SrvctlConfig(CommonConfig uc, ExecutionEnv env, UpgLogger logger) {
        this.lang = Language.getInstance();
        this.dbName = uc.getDbUniqueName();
        this.logger = logger;
        this.env = env;
        this.executeProcess = new ExecuteProcess(env, logger);
        // The env decides which release the flags must match: the source version when it selects
        // SOURCE, otherwise the target version.
        String version = env.getSelectDB() == ExecutionEnv.SelectDB.SOURCE ? uc.getSourceVersion() : uc.getTargetVersion();
        this.dOrDb = Utilities.getMajorVersion(version) == 11 ? "-d" : "-db";
        this.envOrT = Utilities.getMajorVersion(version) == 11 ? "-T" : "-env";
        // With racInfo null, getSpfileLocation, getSpfileLocationFromQuery, getNodeInstanceInfo
        // and isClusterDatabase throw NullPointerException on instances built by this constructor.
        this.racInfo = null;
    }

    public void setEnvVarsInSRVCTL(String envKey, String envValue) throws CommonException {
        // For version 11 this gives setenv database -d <name> -T KEY=VALUE.
        List<String> additionalCmd = Arrays.asList("setenv", "database", this.dOrDb, this.dbName, this.envOrT, String.format("%s=%s", envKey, envValue));
        try {
            Optional<String> currentTnsAdmin = this.getEnvVarsInSrvctl(envKey);
            // setenv runs only when srvctl already reports a value for the key and that value
            // differs; an absent key or an equal value leaves srvctl unchanged.
            if (currentTnsAdmin.isPresent() && !currentTnsAdmin.get().equals(envValue)) {
                this.logger.infoBoth("SRVCTL_SET_ENV", new Object[]{envKey, currentTnsAdmin.get(), envValue});
                // false lets a successful run with no output count as success.
                this.getUtility(additionalCmd, false);
            }
        } catch (CommonException e) {
            throw new COM105(e, new String[]{envKey});
        }

    }

    public String getSrvctlConfigOutput() throws CommonException {
        List<String> additionalCmd = Arrays.asList("config", "database", this.dOrDb, this.dbName);
        return this.getUtility(additionalCmd, true);
    }

    public String getEnvVarsInSrvctl() throws CommonException {
        List<String> additionalCmd = Arrays.asList("getenv", "database", this.dOrDb, this.dbName);
        return this.getUtility(additionalCmd, true);
    }

    public Optional<String> getEnvVarsInSrvctl(String envKey) throws CommonException {
        String output = this.getEnvVarsInSrvctl();
        // A null output is treated as having no variables.
        if (output == null) {
            return Optional.empty();
        } else {
            // With Pattern.MULTILINE the first line holding the key wins and the group
            // takes the rest of that line. envKey is not quoted, so regex metacharacters in it
            // take effect.
            Pattern tnsPattern = Pattern.compile(envKey + "\\s*=\\s*(.*)$", Pattern.MULTILINE);
            Matcher matcher = tnsPattern.matcher(output);
            // e.g. the output line TNS_ADMIN=/u01/net gives /u01/net.
            return matcher.find() ? Optional.of(matcher.group(1)) : Optional.empty();
        }
    }

    public String getInstancesStatus() throws CommonException {
        List<String> additionalCmd = Arrays.asList("status", "database", this.dOrDb, this.dbName);
        return this.getUtility(additionalCmd, true);
    }

    public List<String> getSpfileLocation() {
        return this.racInfo.getSpfileInfo();
    }

    public String getSpfileLocationFromQuery() {
        return this.racInfo.getSpfileFromQuery();
    }

    public List<String> getNodeInstanceInfo() {
        return this.racInfo.getNodeInstanceInfo();
    }

    public boolean isClusterDatabase() {
        return this.racInfo.findClusterDatabaseValue();
    }

    /**
     * With expectOutput set, a successful run that prints nothing is also treated as a failure.
     */
    protected String getUtility(List<String> additionalCmd, boolean expectOutput) throws COM135 {
        String utilityName = "srvctl";
        String utility = Constants.IS_WINDOWS ? "srvctl.bat" : "srvctl";
        ExecuteProcess.ProcessResult pResult;
        try {
            pResult = ProcessExecutor.runOracleUtility(this.env, this.executeProcess, utility, additionalCmd, false, true);
        } catch (CommonException e) {
            throw new COM135(e, new String[]{this.lang.entxt("SRVCTL_NOTAVAILABLE", new Object[0])});
        }

        if (pResult.wasSuccessful() && (!expectOutput || !pResult.hadNoOutput())) {
            return pResult.getRawOutput();
        } else {
            this.logger.info("utility: " + utility + " others: " + additionalCmd);
            this.logger.info("result of srvctl " + pResult.getRawOutput());
            String msgeng = this.lang.entxt("SRVCTL_NOTAVAILABLE", new Object[0]);
            String msgloc = this.lang.txt("SRVCTL_NOTAVAILABLE", new Object[0]);
            this.logger.info(msgeng, msgloc);
            Exception e = new Exception(pResult.getLoggedOutput());
            throw new COM135(e, new String[]{this.lang.entxt("SRVCTL_NOTAVAILABLE", new Object[0])});
        }
    }

    public String toString() {
        return "SrvctlConfig{dbName='" + this.dbName + '\'' + ", logger=" + this.logger + ", lang=" + this.lang + ", env=" + this.env + ", executeProcess=" + this.executeProcess + ", dOrDb='" + this.dOrDb + '\'' + ", envOrT='" + this.envOrT + '\'' + ", racInfo=" + this.racInfo + '}';
    }
}
