/*
 * Acts as the shared runtime state for a run: command-line flags, file locations, checksums, the
 * file lock, parsed user configs and their per-prefix builders are held as mutable fields, mostly
 * with plain getters and setters. Callers fill it in over several steps, and some reads assume an
 * earlier write: getUserConfigs needs setUserConfigs, and getGearConfigMap needs setBuilderMap.
 * Subclasses bind the four type parameters so that settings, configs, builders and system
 * parameters stay consistent with one another. They also supply the abstract lookups that depend
 * on a project's parameter set, and may replace the few methods that return fixed defaults here.
 */
package oracle.commons.config;

import static java.time.LocalDateTime.now;
import static java.util.Optional.empty;
import static java.util.Optional.ofNullable;
import static oracle.commons.context.Constants.NEW_LINE;
import static oracle.commons.helpers.Utilities.getNoLoggingLogger;

import java.io.File;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

import oracle.commons.config.parser.FileParser;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.ConfigBuilder;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.utils.pojos.ConfigParameter;

import org.apache.commons.cli.CommandLine;

/**
 * Holds runtime parameters, logging and user configs - {@link CommonConfig}s.<br>
 * <br>
 * Common parameters and their getters/setters are kept here, while project specific
 * lookups are left to the implementing classes.<br>
 *
 */
public abstract class CommonGear<SYSTEM_PARAMETER extends CommonParameter, CONFIG extends CommonConfig, 
                                                        BUILDER extends ConfigBuilder<CONFIG>, SETTINGS extends CommonSettings<CONFIG, SYSTEM_PARAMETER, ?>> {

    /**
     * Stays null until setUserConfigs is called; getUserConfigs dereferences it, so calling that
     * earlier throws NullPointerException.
     */
    private Map<String, CONFIG> userConfigs = null;
    private boolean debug = false;
    private DeployMode deployMode = null;
    private boolean console = true;
    private boolean restoreOnFail = false;
    private CommandLine options = null;
    private Map<String, String> buildInfo = null;
    private boolean disableRecovery = false;
    private boolean zip = false;
    private List<String> sidList = null;
    private File zipDestination = null;
    private List<String> zipExclusionList = null;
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

    private boolean loadPassword = false;
    private boolean loadWinCredential = false;
    private String configPointerFile = null;

    private String defaultLogLocation = null;
    /**
     * Starts as whatever getNoLoggingLogger returns and keeps it until setLogger replaces it.
     */
    private UpgLogger logger = getNoLoggingLogger();

    private boolean firstExecution = true;

    private String userConfigChecksum = null;
    private String internalConfigChecksum = null;
    
    /**
     * Captured once, when the object is constructed, and never changed afterwards.
     */
    private final LocalDateTime startTime = now();

    private String hostname = null;

    /**
     * User-registered actions, keyed by the config parameter they belong to.
     */
    private final Map<ConfigParameter, UserAction> userActions = new HashMap<>();

    /**
     * Fixed per instance; the array reference is stored as given.
     */
    private final SYSTEM_PARAMETER[] systemParameters;

    // Represents raw, unparsed, config values
    private Map<SYSTEM_PARAMETER, String> rawSettings = null;

    // Represents a map of CommonConfig builders grouped by a prefix
    private Map<String, BUILDER> prefixesMap;

    // Oracle Base map keeps track of oracle base values per prefix.
    // Index 0 would contain source oracle base value, whereas index 1 would contain target.
    private Map<String, String[]> oracleBaseMap = Collections.emptyMap();

    private FileLock fileLock;
    private String lockFile = null;
    private String sqlFileDir;
    private List<String> prefixes;

    /**
     * Both lists are final and only ever grow through their setters; isSystemRestore and
     * isRemoveJobs report whether anything has been added.
     */
    private final List<String> systemRestores = new ArrayList<>();
    private final List<String> jobsToRemove = new ArrayList<>();

    private boolean regenHash = false;
    /**
     * silent, console, processCLI and firstExecution all start true, so the run reports itself as
     * silent until silent(false) is called.
     */
    private boolean silent = true;
    private boolean follower = false;
    private boolean processCLI = true;

    /**
     * The array is not copied, so changes made by the caller, or through getSystemParameters, are
     * seen by this object.
     */
    public CommonGear(final SYSTEM_PARAMETER[] systemParameters) {
        this.systemParameters = systemParameters;
    }

    public abstract SETTINGS getSettings();
    
    /**
     * Copies the map's values into a new list in the map's iteration order, so callers can modify
     * the list without touching the stored map.
     */
    public List<CONFIG> getUserConfigs() {
        return new ArrayList<>(this.userConfigs.values());
    }

    public void setUserConfigs(Map<String, CONFIG> userConfigs) {
        this.userConfigs = userConfigs;
    }

    /**
     * Unlike getUserConfigs, this returns the stored map itself, so changes made through it are
     * seen by every later caller.
     */
    public Map<String, CONFIG> getUserConfigMap() {
        return this.userConfigs;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * A setter despite its name; isRegenHash reads the flag back.
     */
    public void regenHash(boolean regenHash) {
        this.regenHash = regenHash;
    }

    public DeployMode getDeployMode() {
        return this.deployMode;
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

    public void silent(boolean silent) {
        this.silent = silent;
    }

    public List<String> getSidList() {
        return sidList;
    }

    public void setSidList(List<String> sidList) {
        this.sidList = sidList;
    }

    public List<String> getZipExclusionList() {
        return zipExclusionList;
    }

    public void setZipExclusionList(List<String> zipExcludedList) {
        this.zipExclusionList = zipExcludedList;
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

    public SYSTEM_PARAMETER[] getSystemParameters() {
        return systemParameters;
    }

    public Map<SYSTEM_PARAMETER, String> getRawSettings() {
        return rawSettings;
    }

    public void setRawSettings(Map<SYSTEM_PARAMETER, String> rawSettings) {
        this.rawSettings = rawSettings;
    }

    public Map<String, String> getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(Map<String, String> buildInfo) {
        this.buildInfo = buildInfo;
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

    /**
     * Returns the live map, so edits made through it change the registered actions.
     */
    public Map<ConfigParameter, UserAction> getUserActions() {
        return userActions;
    }

    /**
     * A second action for the same parameter replaces the first, because map keys are unique.
     */
    public void addUserAction(ConfigParameter param, UserAction userAction) {
        userActions.put(param, userAction);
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
        return this.lockFile;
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

    public void setDirtyPrefixes(List<String> prefixes) {
        this.prefixes = prefixes;
    }

    public List<String> getDirtyPrefixes() {
        return this.prefixes;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Returns the live list, so adding to it directly also makes isSystemRestore true.
     */
    public List<String> getSystemRestores() {
        return systemRestores;
    }

    public boolean isSystemRestore() {
        return !systemRestores.isEmpty();
    }

    /**
     * Appends rather than replaces: calling it with [a] and then [b] leaves [a, b], and duplicates
     * are kept. A null list throws NullPointerException from addAll.
     */
    public void setSystemRestores(List<String> systemRestores) {
        this.systemRestores.addAll(systemRestores);
    }

    public List<String> getRemoveJobs() {
        return jobsToRemove;
    }

    public boolean isRemoveJobs() {
        return !jobsToRemove.isEmpty();
    }

    /**
     * Like setSystemRestores, this accumulates across calls instead of replacing the earlier
     * entries.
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
     * Wraps the nullable field, so an unset key store comes back as an empty Optional.
     */
    public Optional<Path> getKeyStore() {
        return ofNullable(keyStore);
    }

    public boolean isRegenHash() {
        return regenHash;
    }

    public boolean isSilent() {
        return silent;
    }

    public void follower(boolean follower) {
        this.follower = follower;
    }

    public boolean isFollower() {
        return follower;
    }

    public void setLoadPassword(boolean loadPassword) {
        this.loadPassword = loadPassword;
    }

    public boolean isLoadPassword() {
        return loadPassword;
    }

    public void setLoadWinCredential(boolean loadWinCredential) {
        this.loadWinCredential = loadWinCredential;
    }

    public boolean isLoadWinCredential() {
        return loadWinCredential;
    }

    public void setBuilderMap(Map<String, BUILDER> prefixesMap) {
        this.prefixesMap = prefixesMap;
    }

    public Map<String, BUILDER> getBuilderMap() {
        return this.prefixesMap;
    }

    /**
     * Replaces the initial empty map and keeps the reference given; getOracleBase reads from
     * whichever map is current.
     */
    public void setOracleBaseMap(final Map<String, String[]> oracleBaseMap) {
        this.oracleBaseMap = oracleBaseMap;
    }

    public Map<String, String[]> getOracleBaseMap() {
        return this.oracleBaseMap;
    }
    
    /**
     * Index 0 selects the source value and index 1 the target value. With "p1" mapped to {"/s",
     * null}, idx 0 gives Optional.of("/s") and idx 1 gives empty; an unknown prefix also gives
     * empty.
     */
    public Optional<String> getOracleBase(String prefix, int idx) {
        // Indexes above 1 are rejected outright; idx 2 throws IllegalArgumentException with the
        // message "2".
        if(idx > 1) {
            throw new IllegalArgumentException(String.valueOf(idx));
        }
        String[] baseValues = oracleBaseMap.get(prefix);
        // Rudimentary validation
        if(baseValues == null || idx >= baseValues.length) {
            // A missing prefix, or an array too short for idx (such as a one-element array with
            // idx 1), gives empty rather than an exception.
            return empty();
        }
        // A null entry inside the array is also turned into empty.
        return ofNullable(baseValues[idx]);
    }

    public String getOracleBaseOrElse(String prefix, int idx) {
        // Despite the name, nothing is substituted: any empty result from getOracleBase throws
        // NoSuchElementException, with the prefix as its message.
        return getOracleBase(prefix, idx).orElseThrow(() -> new NoSuchElementException(prefix));
    }

    public void setProcessCLI(boolean processCLI) {
        this.processCLI = processCLI;
    }

    public boolean isProcessCLI() {
        return this.processCLI;
    }

    /**
     * Creates a list of {@link GearConfig}s, one for each prefix of the builder map.<br>
     *
     * @return List of {@link GearConfig} items for further parameters setup
     */
    public List<GearConfig> getGearConfigMap() {
        // Builds one GearConfig per key of the builder map, each sharing this object, in the map's
        // key order; a null builder map throws NullPointerException here.
        final List<GearConfig> gearConfigList = new ArrayList<>();
        getBuilderMap().keySet().forEach(prefix -> gearConfigList.add(new GearConfig(this, prefix)));
        return gearConfigList;
    }

    /**
     * The base version always reports false; subclasses may override it.
     */
    public boolean keyStoreResetRequired() {
        return false;
    }

    public void setConfigPointerFile(String configPointerFile) {
        this.configPointerFile = configPointerFile;
    }

    public String getConfigPointerFile() {
        return configPointerFile;
    }

    public void setDefaultLogLocation(String defaultLogLocation) {
        this.defaultLogLocation = defaultLogLocation;
    }

    public String getDefaultLogLocation() {
        return defaultLogLocation;
    }

    /**
     * Both overloads return null here; subclasses may override them.
     */
    public String validateGlobalLogDir() {
        return null;
    }

    public String validateGlobalLogDir(String globalLogDir) {
        return null;
    }

    /**
     * The abstract methods below give each subclass the parameter lookups, prefix queries and file
     * locations that depend on its own parameter set.
     */
    public abstract ConfigParameter getNodeConfigParam();

    public abstract Optional<ConfigParameter> getTargetVersionConfigParam();

    public abstract Optional<ConfigParameter> getTargetCdbConfigParam();

    public abstract Set<String> getOracleBaseValuesFromPrefix(final FileParser fileParser, final String prefix);

    public abstract List<ConfigParameter> getAllParams();

    public abstract boolean isRelocatePrefix(final String prefix);

    public abstract String getTargetOracleBaseValue(String prefix, String localSid);
    
    public abstract KeyStoreSupplier getKeyStoreCreator();

    public abstract String getChecklistHtmlFile();

    public abstract boolean isTargetVersionDefined(final String prefix);
    
    public abstract Optional<String> getDropServiceValueForPrefix(FileParser fileParser, String prefix);

    @Override
    public String toString() {
        // Prints only the fields listed here, one per line as "label value"; sidList appears under
        // the label "sid" and configValues under "config_values".
        final StringBuilder sb = new StringBuilder();
        sb.append("debug").append(" ").append(debug).append(NEW_LINE);
        sb.append("deployMode").append(" ").append(deployMode).append(NEW_LINE);
        sb.append("console").append(" ").append(console).append(NEW_LINE);
        sb.append("restoreOnFail").append(" ").append(restoreOnFail).append(NEW_LINE);
        sb.append("defaultLogLocation").append(" ").append(defaultLogLocation).append(NEW_LINE);
        sb.append("logsBase").append(" ").append(logsBase).append(NEW_LINE);
        sb.append("configFilesBase").append(" ").append(configFilesBase).append(NEW_LINE);
        sb.append("userConfigFile").append(" ").append(userConfigFile).append(NEW_LINE);
        sb.append("internalConfigFile").append(" ").append(internalConfigFile).append(NEW_LINE);
        sb.append("configPointerFile").append(" ").append(configPointerFile).append(NEW_LINE);
        // When no CommandLine is set, Arrays.toString receives null and the line reads
        // "optionsList null".
        sb.append("optionsList").append(" ").append(Arrays.toString(options != null ? options.getOptions() : null))
                .append(NEW_LINE);
        sb.append("zip").append(" ").append(zip).append(NEW_LINE);
        sb.append("sid").append(" ").append(sidList).append(NEW_LINE);
        sb.append("config_values").append(" ").append(configValues).append(NEW_LINE);

        return sb.toString();
    }

}
