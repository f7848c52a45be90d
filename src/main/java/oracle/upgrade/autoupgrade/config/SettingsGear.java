/*
 * SettingsGear is one mutable holder for run-wide settings. Other code fills it through setters
 * and reads it through getters, and the class holds no locking of its own. Most fields start as
 * null or a fixed default until a setter runs. A few members add logic: toString prints a chosen
 * subset of fields, isPreupgradeExcludeCDBROOT parses the preupgrade option string, and
 * getValidator and getOracleBase look up values by prefix and throw when the lookup fails. The
 * restore and job-removal lists are final and only ever appended to, while most other setters
 * replace the field outright.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

import oracle.commons.config.parser.FileParser;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.PreupgradeOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.UserAction;

import org.apache.commons.cli.CommandLine;

/**
 * <code>SettingsGear</code> is the primary variables container/holder of the program.
 * Includes most of the variables used throughout program execution, as well as methods
 * to access them.
 * */
public final class SettingsGear {
    /**
     * Off unless setDebug(true) is called.
     */
    private boolean debug = false;
    /**
     * Stays null until setDeployMode runs, so readers of getDeployMode must handle null early in a
     * run.
     */
    private DeployMode deployMode = null;
    /**
     * Starts true, unlike most of the flags here, which start false.
     */
    private boolean console = true;
    private boolean restoreOnFail = false;
    /**
     * Parsed command line; toString guards against it being null, but getOptionsList returns it as
     * is.
     */
    private CommandLine options = null;
    private Map<String, String> buildInfo = null;
    private boolean disableRecovery = false;
    private boolean zip = false;
    /**
     * Null until setSidList; the list passed in is kept by reference, not copied.
     */
    private List<String> sidList = null;
    private File zipDestination = null;
    private String logsBase = null;
    private String configFilesBase = null;
    private String glbLogsBase = null;
    private boolean globalLogDirSet = false;
    private Path keyStore = null;
    private String userConfigFile = null;
    private FileParser configFileParser = null;
    private String internalConfigFile = null;
    private String stateFile = null;
    private String configValues = null;
    private String preupgrade = null;
    private boolean loadPassword = false;
    /**
     * Starts as the logger from Utilities.getNoLoggingLogger() rather than null, and setLogger
     * replaces it.
     */
    private UpgLogger logger = Utilities.getNoLoggingLogger();
    /**
     * Starts true; only setFirstExecution changes it.
     */
    private boolean firstExecution = true;
    private String userConfigChecksum = null;
    private String internalConfigChecksum = null;
    /**
     * Captured once when the object is built and final, so getAuStartTime returns the same instant
     * on every call.
     */
    private final java.time.LocalDateTime auStart = java.time.LocalDateTime.now();
    private String hostname = null;
    /**
     * Final map keyed by parameter; adding a second action for the same parameter replaces the
     * first.
     */
    private final Map<ConfigParameter, UserAction> userActions = new HashMap<>();
    private Map<SysParameter, String> rawSettings = null;
    private List<String> fatalErrors = null;
    /**
     * Null until setUpgradeConfigs runs, and getUpgradeConfigs dereferences it, so that setter
     * must be called first.
     */
    private Map<String, UpgradeConfig> upgradeConfigs = null;
    /**
     * Only a reference to a lock held elsewhere; this class never acquires or releases it.
     */
    private FileLock fileLock;
    private String lockFile = null;
    private String sqlFileDir;
    /**
     * Builders keyed by prefix, stored by setBuilderMap and returned as the same map by
     * getBuilderMap.
     */
    private Map<String, UpgradeConfigBuilder> prefixesMap;
    /**
     * Validators keyed by prefix; getValidator throws rather than returning null for a prefix that
     * was never added.
     */
    private final Map<String, SourceDBValidator> dbValidatorMap = new HashMap<>();
    private List<String> prefixes;
    /**
     * Final list; setSystemRestores appends to it, so repeated calls accumulate entries instead of
     * replacing them.
     */
    private final List<String> systemRestores = new ArrayList<>();
    /**
     * Final list with the same append-only behaviour as systemRestores, filled through
     * setRemoveJobs.
     */
    private final List<String> jobsToRemove = new ArrayList<>();
    private boolean regenHash = false;
    /**
     * Starts true, while follower and regenHash start false.
     */
    private boolean silent = true;
    private boolean follower = false;
    /**
     * Each value is read by getOracleBase as a pair: index 0 holds the source base and index 1 the
     * target base.
     */
    private Map<String, String[]> oracleBaseMap = new HashMap<>();

    /**
     * Prints one "name value" pair per line, covering only thirteen of the fields; keys, locks and
     * maps are left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("debug").append(" ").append(debug).append(Constants.NEW_LINE);
        builder.append("deployMode").append(" ").append(deployMode).append(Constants.NEW_LINE);
        builder.append("console").append(" ").append(console).append(Constants.NEW_LINE);
        builder.append("restoreOnFail").append(" ").append(restoreOnFail).append(Constants.NEW_LINE);
        builder.append("logsBase").append(" ").append(logsBase).append(Constants.NEW_LINE);
        builder.append("configFilesBase").append(" ").append(configFilesBase).append(Constants.NEW_LINE);
        builder.append("userConfigFile").append(" ").append(userConfigFile).append(Constants.NEW_LINE);
        builder.append("internalConfigFile").append(" ").append(internalConfigFile).append(Constants.NEW_LINE);
        // With no command line set, the ternary passes null to Arrays.toString, which prints the
        // text "null".
        builder.append("optionsList").append(" ").
                append(Arrays.toString(options != null ? options.getOptions() : null)).append(Constants.NEW_LINE);
        builder.append("zip").append(" ").append(zip).append(Constants.NEW_LINE);
        builder.append("sid").append(" ").append(sidList).append(Constants.NEW_LINE);
        builder.append("config_values").append(" ").append(configValues).append(Constants.NEW_LINE);
        builder.append("preupgrade").append(" ").append(preupgrade).append(Constants.NEW_LINE);
        return builder.toString();
    }


    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Sets the flag that isRegenHash reads back.
     */
    public void regenHash(boolean regenHash) {
        this.regenHash = regenHash;
    }

    public DeployMode getDeployMode() {
        return deployMode;
    }

    public void setDeployMode(DeployMode deployMode) {
        this.deployMode = deployMode;
    }

    public boolean isZip() {
        return zip;
    }

    public void setZip(boolean zip) {
        this.zip = zip;
    }

    public void setConfigValues(String configValues) {
        this.configValues = configValues;
    }

    public void setPreupgrade(String preupgrade) {
        this.preupgrade = preupgrade;
    }

    /**
     * Sets the flag that isSilent reads back.
     */
    public void silent(boolean silent) {
        this.silent = silent;
    }

    public List<String> getSidList() {
        return sidList;
    }

    public void setSidList(List<String> sidList) {
        this.sidList = sidList;
    }

    public void setZipDestination(File zipDestination) {
        this.zipDestination = zipDestination;
    }

    public File getZipDestination() {
        return zipDestination;
    }

    public String getConfigValues() {
        return configValues;
    }

    public String getPreupgrade() {
        return preupgrade;
    }

    public boolean isConsole() {
        return console;
    }

    public void setConsole(boolean console) {
        this.console = console;
    }

    public boolean isRestoreOnFail() {
        return restoreOnFail;
    }

    public void setRestoreOnFail(boolean restoreOnFail) {
        this.restoreOnFail = restoreOnFail;
    }

    public String getInternalConfigFile() {
        return internalConfigFile;
    }

    public void setInternalConfigFile(String internalConfigFile) {
        this.internalConfigFile = internalConfigFile;
    }

    public String getUserConfigFile() {
        return userConfigFile;
    }

    public void setUserConfigFile(String userConfigFile) {
        this.userConfigFile = userConfigFile;
    }

    public FileParser getConfigFileParser() {
        return configFileParser;
    }

    public void setConfigFileParser(FileParser configFileParser) {
        this.configFileParser = configFileParser;
    }

    public CommandLine getOptionsList() {
        return options;
    }

    public void setOptionsList(CommandLine options) {
        this.options = options;
    }


    public String getGlobalLogsBase() {
        return glbLogsBase;
    }

    public void setGlobalLogsBase(String glbLogsBase) {
        this.glbLogsBase = glbLogsBase;
    }

    public String getLogsBase() {
        return logsBase;
    }

    public void setLogsBase(String logsBase) {
        this.logsBase = logsBase;
    }

    public String getConfigFilesBase() {
        return configFilesBase;
    }

    public void setConfigFilesBase(String configFilesBase) {
        this.configFilesBase = configFilesBase;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public void setLogger(UpgLogger logger) {
        this.logger = logger;
    }

    public Map<SysParameter, String> getRawSettings() {
        return rawSettings;
    }

    public void setRawSettings(Map<SysParameter, String> rawSettings) {
        this.rawSettings = rawSettings;
    }

    /**
     * Copies the map's values into a new list, so adding to or removing from the result leaves the
     * map unchanged; the UpgradeConfig objects themselves are shared, and the order follows the
     * map's iteration order.
     */
    public List<UpgradeConfig> getUpgradeConfigs() {
        return new ArrayList<>(this.upgradeConfigs.values());
    }

    /**
     * Returns the live map, so any change a caller makes is seen by every later reader.
     */
    public Map<String, UpgradeConfig> getUpgradeConfigMap() {
        return this.upgradeConfigs;
    }

    public void setUpgradeConfigs(Map<String, UpgradeConfig> upgradeConfigs) {
        this.upgradeConfigs = upgradeConfigs;
    }

    public Map<String, String> getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(Map<String, String> buildInfo) {
        this.buildInfo = buildInfo;
    }

    public void setUpgFatalErrors(List<String> fatalErrors) {
        this.fatalErrors = fatalErrors;
    }

    public List<String> getUpgFatalErrors() {
        return fatalErrors;
    }

    public boolean isFirstExecution() {
        return firstExecution;
    }

    public void setFirstExecution(boolean firstExecution) {
        this.firstExecution = firstExecution;
    }

    public void setStateFile(String stateFile) {
        this.stateFile = stateFile;
    }

    public String getStateFile() {
        return this.stateFile;
    }

    public Map<ConfigParameter, UserAction> getUserActions() {
        return this.userActions;
    }

    /**
     * Shares the backing map with getUserActions, so the map that getter returned shows the new
     * entry at once.
     */
    public void addUserAction(ConfigParameter param, UserAction userAction) {
        this.userActions.put(param, userAction);

    }

    /**
     * Returns true when the preupgrade string has an exclusion-list entry naming CDB$ROOT, or an
     * inclusion-list entry that does not name it. A null string gives false. An empty string
     * splits into one empty entry that matches neither branch, so it also gives false.
     */
    public boolean isPreupgradeExcludeCDBROOT() {
        if (this.getPreupgrade() == null)
            return false;

        boolean preupgrade_has_exclusion_with_CDBROOT = false;
        boolean preupgrade_has_inclusion_without_CDBROOT = false;

        // Each comma-separated piece is checked on its own, so any single matching piece is enough
        // to set a flag.
        String[] params = this.getPreupgrade().split(",");
        for (String param : params) {
            param = param.trim();

            // The option prefix is matched on the lowercased piece and CDB$ROOT on the uppercased
            // piece, so "cdb$root" in any letter case counts. For example, " INCL-style entry
            // listing PDB1 " is trimmed, lowercased for the prefix test, and then sets the
            // inclusion flag because it lacks CDB$ROOT.
            if (param.toLowerCase().startsWith(PreupgradeOption.EXCLUSION_LIST.getVal()) && param.toUpperCase().contains("CDB$ROOT")) {
                preupgrade_has_exclusion_with_CDBROOT = true;
            } else if (param.toLowerCase().startsWith(PreupgradeOption.INCLUSION_LIST.getVal()) && !param.toUpperCase().contains("CDB$ROOT")) {
                preupgrade_has_inclusion_without_CDBROOT = true;
            }
        }

        // if we have such a list, we're skipping CDB$ROOT
        boolean preupgrade_exclude_CDBROOT = preupgrade_has_exclusion_with_CDBROOT || preupgrade_has_inclusion_without_CDBROOT;
        return preupgrade_exclude_CDBROOT;
    }

    public void setFileLock(FileLock fileLock) {
        this.fileLock = fileLock;
    }

    public FileLock getFileLock() {
        return this.fileLock;
    }

    public void setLockFile(String lockFile) {
        this.lockFile = lockFile;
    }

    public String getLockFile() {
        return lockFile;
    }

    public void setSqlFileDir(String sqlFileDir) {
        this.sqlFileDir = sqlFileDir;
    }

    public String getSqlFileDir() {
        return this.sqlFileDir;
    }

    public String getUserConfigChecksum() {
        return this.userConfigChecksum;
    }

    public void setUserConfigChecksum(String userConfigChecksum) {
        this.userConfigChecksum = userConfigChecksum;
    }

    public String getInternalConfigChecksum() {
        return this.internalConfigChecksum;
    }

    public void setInternalConfigChecksum(String internalConfigChecksum) {
        this.internalConfigChecksum = internalConfigChecksum;
    }

    public void setDisableRecovery(boolean disableRecovery) {
        this.disableRecovery = disableRecovery;
    }

    public boolean isDisableRecovery() {
        return this.disableRecovery;
    }

    /**
     * Built with Arrays.asList, so the list has a fixed size: set works, but add and remove throw
     * UnsupportedOperationException. getAllParams hands out this same instance.
     */
    private final List<ConfigParameter> allParams = Arrays.asList(
            ConfigParameters.autoUpgLogDir,
            ConfigParameters.keystore,
            ConfigParameters.upgradeXML,
            ConfigParameters.sid,
            ConfigParameters.sourceHome,
            ConfigParameters.upgradeNode,
            ConfigParameters.startTime,
            ConfigParameters.pdbs,
            ConfigParameters.exclusion_list,
            ConfigParameters.checkList,
            ConfigParameters.sourceTnsAdminDir,
            ConfigParameters.targetTnsAdminDir,
            ConfigParameters.runUtlrp,
            ConfigParameters.tune_setting,
            ConfigParameters.timezoneUpg,
            ConfigParameters.env,
            ConfigParameters.targetCdb,
            ConfigParameters.targetPdbName,
            ConfigParameters.targetPdbCopyOption,
            ConfigParameters.keepSourcePdb,
            ConfigParameters.revertAfterAction,
            ConfigParameters.revertBeforeAction,
            ConfigParameters.sourceDbLink,
            ConfigParameters.closeRelocateSource,
            ConfigParameters.skipTdeKeyImport,
            ConfigParameters.dropWindowsSourceService,
            ConfigParameters.manageStandbysClause,
            ConfigParameters.removeRac,
            ConfigParameters.runDictionaryHealth,
            ConfigParameters.delDuringUpg,
            ConfigParameters.addDuringUpg,
            ConfigParameters.delAfterUpg,
            ConfigParameters.addAfterUpg,
            ConfigParameters.beforeAction,
            ConfigParameters.afterAction,
            ConfigParameters.targetHome,
            ConfigParameters.logsDirectory,
            ConfigParameters.targetVersion,
            ConfigParameters.targetBase,
            ConfigParameters.sourceBase,
            ConfigParameters.removeUnderscoreParameters,
            ConfigParameters.dropGRPAfterUpgrade,
            ConfigParameters.restoration,
            ConfigParameters.raiseCompatible,
            ConfigParameters.catctlOptions,
            ConfigParameters.replay,
            ConfigParameters.enableLocalUndo,
            ConfigParameters.deferStandbyLogShipping,
            ConfigParameters.manageNetworkFiles,
            ConfigParameters.dictionaryStatsBefore,
            ConfigParameters.dictionaryStatsAfter,
            ConfigParameters.fixedStatsBefore,
            ConfigParameters.ignoreErrors
    );

    /**
     * Returns the shared fixed-size list, not a copy.
     */
    public List<ConfigParameter> getAllParams() {
        return this.allParams;
    }

    public void setBuilderMap(Map<String, UpgradeConfigBuilder> prefixesMap) {
        this.prefixesMap = prefixesMap;
    }

    /**
     * A second validator for the same prefix replaces the first.
     */
    public void addValidatorToMap(String prefix, SourceDBValidator validator) {
        this.dbValidatorMap.put(prefix, validator);
    }

    /**
     * The containsKey check makes a missing prefix throw IllegalArgumentException with the prefix
     * as its message, instead of returning null.
     */
    public SourceDBValidator getValidator(String prefix) {
        if (dbValidatorMap.containsKey(prefix)) {
            return this.dbValidatorMap.get(prefix);
        }
        throw new IllegalArgumentException(prefix);
    }

    public Map<String, UpgradeConfigBuilder> getBuilderMap() {
        return this.prefixesMap;
    }

    /**
     * Stores the caller's list by reference; getDirtyPrefixes returns it unchanged, and it may be
     * null.
     */
    public void setDirtyPrefixes(List<String> prefixes) {
        this.prefixes = prefixes;
    }

    public List<String> getDirtyPrefixes() {
        return prefixes;
    }

    public java.time.LocalDateTime getAuStartTime() {
        return this.auStart;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Returns the live final list, so callers may see later appends made through
     * setSystemRestores.
     */
    public List<String> getSystemRestores() {
        return this.systemRestores;
    }

    /**
     * True as soon as at least one restore entry has been appended.
     */
    public boolean isSystemRestore() {
        return this.systemRestores.size() > 0;
    }

    /**
     * ArrayList.addAll throws NullPointerException on a null argument, so callers must pass a
     * list, even an empty one.
     */
    public void setSystemRestores(List<String> systemRestores) {
        this.systemRestores.addAll(systemRestores);
    }

    public List<String> getRemoveJobs() {
        return this.jobsToRemove;
    }

    /**
     * True as soon as at least one job entry has been appended.
     */
    public boolean isRemoveJobs() {
        return this.jobsToRemove.size() > 0;
    }

    /**
     * Appends rather than replaces; calling it twice with ["a"] leaves ["a", "a"].
     */
    public void setRemoveJobs(List<String> jobsToRemove) {
        this.jobsToRemove.addAll(jobsToRemove);
    }

    public boolean isGlobalLogDirSet() {
        return globalLogDirSet;
    }

    public void setGlobalLogDirSet(boolean globalLogDirSet) {
        this.globalLogDirSet = globalLogDirSet;
    }

    public void setKeyStore(Path keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Wraps the field so an unset key store comes back as an empty Optional rather than null.
     */
    public Optional<Path> getKeyStore() {
        return Optional.ofNullable(this.keyStore);
    }

    public boolean isRegenHash() {
        return regenHash;
    }

    public boolean isSilent() {
        return this.silent;
    }

    public void follower(boolean follower) {
        this.follower = follower;
    }

    public boolean isFollower() {
        return this.follower;
    }

    public void setLoadPassword(boolean loadPassword) {
        this.loadPassword = loadPassword;
    }

    public boolean isLoadPassword() {
        return this.loadPassword;
    }

    /**
     * Replaces the whole map, dropping the empty default map and any earlier entries.
     */
    public void setOracleBaseMap(Map<String, String[]> oracleBaseMap) {
        this.oracleBaseMap = oracleBaseMap;
    }

    /**
     * Picks array slot 0 for sourceBase and slot 1 for targetBase, comparing by identity with the
     * ConfigParameters constants. For example, a map of {"db1": ["/u01/src", null]} gives
     * Optional["/u01/src"] for sourceBase and an empty Optional for targetBase. An unmapped prefix
     * makes get return null, so indexing it throws NullPointerException.
     */
    public Optional<String> getOracleBase(String prefix, ConfigParameter configParameter) {
        if (configParameter == ConfigParameters.sourceBase) {
            return Optional.ofNullable(this.oracleBaseMap.get(prefix)[0]);
        } else if (configParameter == ConfigParameters.targetBase) {
            return Optional.ofNullable(this.oracleBaseMap.get(prefix)[1]);
        } else throw new IllegalArgumentException(configParameter.getName());
    }

    /**
     * Turns an empty slot into NoSuchElementException with the prefix as its message; the
     * exceptions from getOracleBase still pass through unchanged.
     */
    public String getOracleBaseOrElse(String prefix, ConfigParameter configParameter) {
        return getOracleBase(prefix, configParameter).orElseThrow(() -> new NoSuchElementException(prefix));
    }
}
