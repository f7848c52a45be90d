/*
 * Builds the environment variables that a child process needs to run against the source database,
 * the target database or the target CDB, and applies them to a process environment map. The static
 * factories pick a SelectDB and pass it to ExecutionEnvBuilder. The builder reads the home, SID,
 * base, TNS and LDAP directories from CommonConfig and creates the log directory that serves as
 * the working directory. build then calls a private constructor, which fills envMap with defaults,
 * the builder's values and any custom entries from the config. Throughout, the value "N/A" means
 * unset: addEnvToProcess removes such names from the process, and the Optional getters return
 * empty for them.
 */
package oracle.commonx.processes;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.config.Settings;
import oracle.commonx.utils.pojos.Instance;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class ExecutionEnv {
    /**
     * Keys are EnvVar names, "WORKDIR" or custom names; a value of "N/A" or null marks a variable
     * to delete from the process rather than set.
     */
    private final Map<String, String> envMap = new HashMap<>();
    private String workDir;
    private final SelectDB selectDB;

    /**
     * SOURCE takes the source home and directories; TARGET and TARGET_CDB both take the target
     * ones and differ only in the SID, which is the config SID or the target CDB.
     */
    public enum SelectDB {
        SOURCE,
        TARGET,
        TARGET_CDB;

        private boolean isSource() {
            return this == SOURCE;
        }

        private boolean isTargetCDB() {
            return this == TARGET_CDB;
        }
    }

    public enum EnvVar {
        LOCAL, // Windows only
        ORACLE_BASE,
        ORACLE_HOME,
        ORACLE_PATH,
        ORACLE_SID,
        ORACLE_UNQNAME,
        PATH,
        PERL5LIB,
        SQLPATH,
        TNS_ADMIN,
        LDAP_ADMIN,
        TWO_TASK,
        LANG // Unix only
    }

    /**
     * Used by getEnvForInstance to copy a finished map as it is, without applying defaults again.
     */
    private ExecutionEnv(Map<String, String> envMap, String workDir, SelectDB selectDB) {
        this.envMap.putAll(envMap);
        this.workDir = workDir;
        this.selectDB = selectDB;
    }

    /**
     * The builder constructor runs first, so custom entries can replace defaults such as LANG or
     * TWO_TASK. ORACLE_UNQNAME comes from the source cluster, or else the DB unique name, and only
     * when the custom env did not set it.
     */
    private ExecutionEnv(CommonConfig upgcfg, ExecutionEnvBuilder builder) {
        this(builder);
        this.envMap.putAll(getCustomEnv(upgcfg.getCustomEnv()));
        this.envMap.putIfAbsent(EnvVar.ORACLE_UNQNAME.name(), upgcfg.getSourceCluster().getOracleUnqName().orElse(upgcfg.getDbUniqueName()));
    }

    private ExecutionEnv(ExecutionEnvBuilder builder) {
        this.selectDB = builder.selectDB;
        this.workDir = builder.workDir;
        this.setDefaultEnv(builder.envPath);
        // The "N/A" defaults pass these checks; a null passed to a builder setter throws
        // NullPointerException here.
        envMap.put(EnvVar.ORACLE_SID.name(), Objects.requireNonNull(builder.oracleSid));
        envMap.put(EnvVar.ORACLE_HOME.name(), Objects.requireNonNull(builder.oracleHome));
        envMap.put(EnvVar.ORACLE_BASE.name(), Objects.requireNonNull(builder.oracleBase));
        envMap.put(EnvVar.TNS_ADMIN.name(), Objects.requireNonNull(builder.tnsAdmin));
        envMap.put(EnvVar.LDAP_ADMIN.name(), Objects.requireNonNull(builder.ldapAdmin));
    }

    // Parses NAME=value pairs. ORACLE_SID, ORACLE_HOME, TNS_ADMIN and LDAP_ADMIN
    // cannot be overridden; ORACLE_BASE can only be cleared with an empty value.
    private Map<String, String> getCustomEnv(String customEnv) {
        Map<String, String> rMap = new HashMap<>();
        // "N/A" means no custom variables; a null string would throw on equals.
        if (customEnv.equals("N/A")) {
            return rMap;
        }

        // find skips any text between pairs, and a repeated name keeps its last value. For
        // example, "LANG=C,TWO_TASK=db1" gives LANG=C and TWO_TASK=db1.
        Matcher envMatcher = getVariablePattern().matcher(customEnv);
        while (envMatcher.find()) {
            String envName = envMatcher.group(1);
            if (envName.equals(EnvVar.ORACLE_SID.name())
                    || envName.equals(EnvVar.ORACLE_HOME.name())
                    || envName.equals(EnvVar.TNS_ADMIN.name())
                    || envName.equals(EnvVar.LDAP_ADMIN.name())) {
                continue;
            }

            String envValue;
            if (envName.equals(EnvVar.ORACLE_BASE.name())) {
                if (!envMatcher.group(2).equals("")) {
                    continue;
                }
                // "ORACLE_BASE=" becomes the unset marker, so the variable is removed from the
                // process; a non-empty value is ignored.
                envValue = "N/A";
            } else {
                // An empty value for any other name stays "", which sets the variable to empty
                // instead of removing it.
                envValue = envMatcher.group(2);
            }
            rMap.put(envName, envValue);
        }

        return rMap;
    }

    private void setDefaultEnv(String envPath) {
        // Set to the marker so that inherited values are removed from the child process.
        envMap.put(EnvVar.TWO_TASK.name(), "N/A");
        envMap.put(EnvVar.PERL5LIB.name(), "N/A");
        envMap.put(EnvVar.ORACLE_PATH.name(), envPath);
        envMap.put(EnvVar.SQLPATH.name(), envPath);
        if (Constants.IS_WINDOWS) {
            envMap.put(EnvVar.LOCAL.name(), "N/A");
        } else {
            envMap.put(EnvVar.LANG.name(), "en_US.UTF-8");
        }
    }

    /**
     * Changes processEnv in place; names not in envMap keep whatever the map already held.
     */
    public void addEnvToProcess(Map<String, String> processEnv, UpgLogger logger) {
        for (Map.Entry<String, String> e : envMap.entrySet()) {
            if ((e.getValue() == null) || e.getValue().equals("N/A")) {
                logger.debug("Removing Env [" + e.getKey() + "]");
                processEnv.remove(e.getKey());
            } else {
                logger.debug("Adding Env [" + e.getKey() + "]=[" + e.getValue() + "]");
                processEnv.put(e.getKey(), e.getValue());
            }
        }
        logger.info("[" + this.toString() + "]");
    }

    /**
     * Returns the raw value, which may be "N/A", unlike the Optional getters below.
     */
    public String getOracleSid() {
        return envMap.get(EnvVar.ORACLE_SID.name());
    }

    public String getOracleHome() {
        return envMap.get(EnvVar.ORACLE_HOME.name());
    }

    public Optional<String> getOracleBase() {
        return getEnvValue(EnvVar.ORACLE_BASE);
    }

    public Optional<String> getTNSAdmin() {
        return getEnvValue(EnvVar.TNS_ADMIN);
    }

    public Optional<String> getLDAPAdmin() {
        return getEnvValue(EnvVar.LDAP_ADMIN);
    }

    public Optional<String> getEnvValue(EnvVar key) {
        String value  = this.envMap.get(key.name());
        if ((value == null) || value.equals("N/A")) {
            return Optional.empty();
        }
        return Optional.of(value);
    }

    public SelectDB getSelectDB() {
        return selectDB;
    }

    /**
     * Replaces each schar+NAME+echar with that variable's value. For example, with '$' and null,
     * "$ORACLE_HOME/bin" and ORACLE_HOME=/u01/db give "/u01/db/bin". Marker values are inserted
     * literally as "N/A".
     */
    public String replaceWithEnv(String str, char schar, Character echar) {
        String finalString = str;
        for (Map.Entry<String, String> e : envMap.entrySet()) {
            finalString = finalString.replace(schar + e.getKey() + (echar != null ? echar : ""), e.getValue());
        }
        return finalString;
    }

    /**
     * Returns a new env in which every value equal, ignoring case, to the local instance name
     * becomes the remote name, e.g. ORACLE_SID orcl1 becomes orcl2; this env is not changed.
     */
    public ExecutionEnv getEnvForInstance(Instance localInstance, Instance remoteInstance) {
        Map<String, String> remoteMap = new HashMap<>();
        envMap.forEach((key, value) -> {
            if (value.equalsIgnoreCase(localInstance.getInstanceName())) {
                remoteMap.put(key, remoteInstance.getInstanceName());
            } else {
                remoteMap.put(key, value);
            }
        });
        return new ExecutionEnv(remoteMap, workDir, selectDB);
    }

    public static ExecutionEnv getSourceEnv(CommonConfig upgcfg) {
        return new ExecutionEnvBuilder(upgcfg, SelectDB.SOURCE).build();
    }

    /**
     * unplugRelocate and any work option that is neither in-place nor noncdb2pdb run against the
     * target CDB, and so does a noncdb2pdb database once it is plugged in (its config then tells
     * a CDB).
     */
    public static ExecutionEnv getTargetEnv(CommonConfig upgcfg) {
        CommonWorkOption workOption = upgcfg.getCommonWorkOption();
        if (workOption.isUnplugRelocate()) {
            return getTargetCDBEnv(upgcfg);
        }

        // && binds before ||, so only an in-place upgrade, or noncdb2pdb with a non-CDB config,
        // gets TARGET.
        if (workOption.isInPlaceUpgrade() || workOption.isNoncdb2pdb() && !upgcfg.isCdb()) {
            return new ExecutionEnvBuilder(upgcfg, SelectDB.TARGET).build();
        }
        return getTargetCDBEnv(upgcfg);
    }

    public static ExecutionEnv getTargetCDBEnv(CommonConfig upgcfg) {
        return new ExecutionEnvBuilder(upgcfg, SelectDB.TARGET_CDB).build();
    }

    public static ExecutionEnv getEnv(CommonConfig upgcfg, SelectDB selectDB) {
        switch (selectDB) {
            case SOURCE:
                return getSourceEnv(upgcfg);
            case TARGET:
                return getTargetEnv(upgcfg);
            case TARGET_CDB:
                return getTargetCDBEnv(upgcfg);
            default:
                // Needed so that every path returns; it is reached only if a SelectDB constant is
                // added.
                throw new IllegalStateException(selectDB.name());
        }
    }

    public static ExecutionEnv getEmptyEnv() {
        // Home, SID, base, TNS and LDAP are all "N/A", so build removes them from the process, and
        // the working directory is Constants.TMP_DIR.
        return getOracleHomeOnlyEnv("N/A");
    }

    public static ExecutionEnv getOracleHomeOnlyEnv(String oracleHome) {
        return new ExecutionEnvBuilder(oracleHome).build();
    }

    /**
     * Each call puts workDir again in front of the current ORACLE_PATH and SQLPATH. A path of
     * "N/A" becomes "<workDir><sep>N/A", which is no longer the marker.
     */
    public void setWorkDir(String workDir) {
        this.workDir = workDir;
        this.envMap.put("WORKDIR", this.workDir);
        this.envMap.put(EnvVar.ORACLE_PATH.name(), String.join(Constants.DIR_SEP, workDir, this.envMap.get(EnvVar.ORACLE_PATH.name())));
        this.envMap.put(EnvVar.SQLPATH.name(), String.join(Constants.DIR_SEP, workDir, this.envMap.get(EnvVar.SQLPATH.name())));
    }

    String getWorkDir() {
        return this.workDir;
    }

    private static Pattern getVariablePattern() {
        // Values may contain dots and hyphens; on Windows also backslashes, semicolons and colons,
        // elsewhere slashes and colons. Spaces never match.
        String extraChars = Constants.IS_WINDOWS ? "|\\\\|;|:" : "|/|:";
        // Group 1 is the name and group 2 the value, which may be empty. Inside the brackets, '|'
        // is literal, so values may also contain '|'.
        return Pattern.compile("(\\w+)=([\\w.\\-" + extraChars + "]*)");
    }

    public static Pattern getParameterPattern() {
        String varPatternStr = getVariablePattern().toString();
        String variableDelimiter = ",?";
        // The whole string must be one or more pairs joined by an optional comma:
        // "LANG=C,TWO_TASK=db1" matches, but "LANG=C TWO_TASK=db1" does not. The nested copies
        // shift the group numbers.
        return Pattern.compile( "^" + varPatternStr + "(" + variableDelimiter + varPatternStr + ")*$");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        envMap.forEach((key, value) -> {
            // Marker and null values are logged as empty, e.g. "(TWO_TASK=)".
            String loggedValue = ((value != null) && !value.equals("N/A")) ? value : "";
            sb.append("(").append(key).append("=").append(loggedValue).append(")").append(" ");
        });
        // Drops the trailing space; the map is never empty after construction, so there is one to
        // drop.
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    public static class ExecutionEnvBuilder {
        private final CommonConfig upgcfg;
        private final String oracleHome;
        private final SelectDB selectDB;
        /**
         * Read once per builder; when Settings is not defined, no SQL subdirectory is added to the
         * path.
         */
        private final String sqlFileDir = (Settings.isSettingsDefined())
                ? Settings.getInstance().getSqlFileDir()
                : "N/A";

        private String oracleSid = "N/A";
        private String oracleBase = "N/A";
        private String tnsAdmin = "N/A";
        private String ldapAdmin = "N/A";
        private String workDir;
        private String envPath;

        public ExecutionEnvBuilder(CommonConfig upgcfg, SelectDB selectDB) {
            this.upgcfg = upgcfg;
            // Equivalent to !isTargetCDB(): SOURCE and TARGET use the config SID.
            if (selectDB.isSource() || !selectDB.isTargetCDB()) {
                this.oracleSid = Objects.requireNonNull(upgcfg.getSid());
            } else {
                this.oracleSid = Objects.requireNonNull(upgcfg.getTargetCdb());
            }
            this.oracleHome = Objects.requireNonNull(selectDB.isSource() ? upgcfg.getSourceHome() : upgcfg.getTargetHome());
            this.oracleBase = Objects.requireNonNull(selectDB.isSource() ? upgcfg.getSourceBase() : upgcfg.getTargetBase());
            this.tnsAdmin = Objects.requireNonNull(selectDB.isSource() ? upgcfg.getSourceTnsAdminDir() : upgcfg.getTargetTnsAdminDir());
            this.ldapAdmin = Objects.requireNonNull(selectDB.isSource() ? upgcfg.getSourceLdapAdminDir() : upgcfg.getTargetLdapAdminDir());
            // The working directory must be set before setEnvPath, which derives ORACLE_PATH and
            // SQLPATH from it.
            this.setWorkDir(getDefaultWorkingDir(upgcfg));
            this.setEnvPath(workDir);
            this.selectDB = selectDB;
        }

        /**
         * Without a config, SID, base, TNS and LDAP stay "N/A" unless set, and build skips custom
         * env and ORACLE_UNQNAME.
         */
        public ExecutionEnvBuilder(String oracleHome) {
            this.upgcfg = null;
            this.oracleHome = oracleHome;
            this.setWorkDir(getDefaultWorkingDir(null));
            this.setEnvPath(this.workDir);
            this.selectDB = SelectDB.SOURCE;
        }

        public ExecutionEnvBuilder oracleSid(String oracleSid) {
            this.oracleSid = oracleSid;
            return this;
        }

        public ExecutionEnvBuilder oracleBase(String oracleBase) {
            this.oracleBase = oracleBase;
            return this;
        }

        public ExecutionEnvBuilder tnsAdmin(String tnsAdmin) {
            this.tnsAdmin = tnsAdmin;
            return this;
        }

        public ExecutionEnvBuilder ldapAdmin(String ldapAdmin) {
            this.ldapAdmin = ldapAdmin;
            return this;
        }

        /**
         * Does not recompute envPath; call setEnvPath afterwards if the path should follow the new
         * directory.
         */
        public ExecutionEnvBuilder setWorkDir(String workDir) {
            this.workDir = workDir;
            return this;
        }

        public ExecutionEnvBuilder setEnvPath(String envPath) {
            if (sqlFileDir.equals("N/A")) {
                this.envPath = envPath;
            } else {
                // For example, "/logs" with sqlFileDir "sql" gives "/logs" + DIR_SEP + "sql".
                this.envPath = String.join(Constants.DIR_SEP, envPath, sqlFileDir);
            }
            return this;
        }

        public ExecutionEnv build() {
            if (upgcfg != null) {
                return new ExecutionEnv(upgcfg, this);
            } else {
                return new ExecutionEnv(this);
            }
        }

        private String getDefaultWorkingDir(CommonConfig upgcfg) {
            if (upgcfg == null) {
                return Constants.TMP_DIR;
            }
            File workDir = new File(upgcfg.getLogDir());
            // Creates the log directory when it is missing and throws with a localized message if
            // it cannot.
            if (!workDir.isDirectory() && !workDir.mkdirs()) {
                throw new IllegalStateException(Language.getInstance().txt("EE_MSG_1"));
            }
            return workDir.getAbsolutePath();
        }
    }
}
