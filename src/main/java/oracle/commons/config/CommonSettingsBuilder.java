package oracle.commons.config;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.UserAction;

/**
 * A builder class with a fluent interface for CommonSettings.
 * <p>
 * Fields can be specified in no particular order. Settings are then created using the
 * {@link CommonSettingsBuilder#create()} method or the method {@code createAndSet}.
 * <p>
 * This builder will be subclassed and hence is needing a generic declaration. The {@code CommonSettingsBuilder} will
 * hold all the field initialisation and provide the fluent interface. The {@code create} method is abstract as it
 * uses the builder to create the appropriate settings objects.
 * <p>
 * There are two generic types which are used at placeholders:
 * <ul>
 * <li>{@code SETTINGS} represents the Settings class as the type of object we are creating through this builder.</li>
 * <li>{@code THISTYPE} represents the builder class type to provide the fluent interface.</li>
 * </ul>
 * <p>
 * At each level, the calling tool must create two objects:
 * <ul>
 * <li>a subclass of {@link CommonSettings}.
 * <li>a subclass of {@link CommonSettingsBuilder} implementing the abstract methods
 * {@link CommonSettingsBuilder#create()} and {@code createAndSet}.
 * </ul>
 */
public abstract class CommonSettingsBuilder<CONFIG extends CommonConfig, SYSTEM_PARAMETER extends CommonParameter, JOB extends CommonJob<?, ?, JOB>, SETTINGS extends CommonSettings<CONFIG, SYSTEM_PARAMETER, JOB>, THISTYPE extends CommonSettingsBuilder<CONFIG, SYSTEM_PARAMETER, JOB, SETTINGS, THISTYPE>> {

    private UpgLogger logger = null;
    private String globalLogsDir = null;
    /**
     * The progress interval defaults to 30 unless it is set.
     */
    private int progressWritingInterval = 30;
    private String configFilePath = null;
    /**
     * settingsFilePath and zipDestination are kept only in the builder. The CommonSettings
     * constructor does not copy them.
     */
    private String settingsFilePath = null;
    private boolean console = false;
    private DeployMode depMode = null;
    private boolean isFirstExecution = false;
    private Map<String, String> build = null;
    private boolean debug = false;
    private List<CONFIG> dbs = null;
    /**
     * The map is final and is passed by reference to every settings object created from this
     * builder. Those objects therefore share it, and changeSysParams on one of them changes all of
     * them.
     */
    private final Map<SYSTEM_PARAMETER, String> sysParams = new HashMap<>();
    private boolean restoreOnFail = false;
    private String configFilesBase = null;
    private String stateFile = null;
    private UserAction beforeAction = null;
    private UserAction afterAction = null;
    private String userConfigChecksum = null;
    private String internalConfigChecksum = null;
    private String glbLogsBase = null;
    private boolean zip = false;
    private String zipDestination = null;
    /**
     * "N/A" is the default SQL directory text, not null.
     */
    private String sqlFileDir = "N/A";
    private LocalDateTime startTime = null;
    private String hostname = null;
    /**
     * Silent mode is on by default, which is the opposite of the other boolean flags.
     */
    private boolean silent = true;
    private boolean follower = false;
    private boolean loadPassword = false;

    /**
     * Creates the settings from this builder.
     *
     * @return the settings
     */
    public abstract SETTINGS create();

    /**
     * Creates the settings from this builder and sets them.
     *
     * @return the settings
     */
    public abstract SETTINGS createAndSet();

    /**
     * Sets the global log dir. This is the root directory underneath which log files are created.
     *
     * @param globalLogsDir
     *            the globalLogsDir
     * @return the builder
     */
    public THISTYPE setGlobalLogsDir(final String globalLogsDir) {
        this.globalLogsDir = globalLogsDir;
        // This unchecked cast is correct only when THISTYPE is the concrete subclass itself. A
        // wrong type argument fails later, at the caller's assignment.
        return (THISTYPE) this;
    }

    /**
     * Sets the interval for writing the progress file.
     *
     * @param progressWritingInterval
     *            the interval auto-cast into an integer
     * @return the builder
     */
    public THISTYPE setProgressWritingInterval(final String progressWritingInterval) {
        // Text that is null or not numeric throws NumberFormatException, and the earlier value is
        // kept.
        this.progressWritingInterval = Integer.parseInt(progressWritingInterval);
        return (THISTYPE) this;
    }

    /**
     * Assign the hostname.
     *
     * @param val
     *            the hostname
     * @return the builder
     */
    public THISTYPE hostname(final String val) {
        this.hostname = val;
        return (THISTYPE) this;
    }

    /**
     * Sets the starting time of the tool.
     *
     * @param val
     *            the time we started the tool
     * @return the builder
     */
    public THISTYPE startTime(final LocalDateTime val) {
        this.startTime = val;
        return (THISTYPE) this;
    }

    /**
     * Sets the config files base.
     *
     * @param configFilesBase
     *            the config file base
     * @return the builder
     */
    public THISTYPE setConfigFilesBase(final String configFilesBase) {
        this.configFilesBase = configFilesBase;
        return (THISTYPE) this;
    }

    /**
     * Sets the user configuration checksum.
     *
     * @param checksum
     *            the checksum
     * @return the builder
     */
    public THISTYPE setUserConfigChecksum(final String checksum) {
        this.userConfigChecksum = checksum;
        return (THISTYPE) this;
    }

    /**
     * Sets whether the tool will be executed in silent mode.
     *
     * @param silent
     *            {@code true} if silent mode is enabled, and {@code false} otherwise
     * @return the builder
     */
    public THISTYPE silent(final boolean silent) {
        this.silent = silent;
        return (THISTYPE) this;
    }

    /**
     * Sets the internal configuration checksum.
     *
     * @param checksum
     *            the checksum
     * @return the builder
     */
    public THISTYPE setInternalConfigChecksum(final String checksum) {
        this.internalConfigChecksum = checksum;
        return (THISTYPE) this;
    }

    /**
     * Sets the global logs base root path.
     *
     * @param glbLogsBase
     *            the absolute path to the global logs base
     * @return the builder
     */
    public THISTYPE setGlobalLogsBase(final String glbLogsBase) {
        this.glbLogsBase = glbLogsBase;
        return (THISTYPE) this;
    }

    /**
     * Sets the state file name.
     *
     * @param stateFile
     *            the absolute path of the state file
     * @return the builder
     */
    public THISTYPE setStateFile(final String stateFile) {
        this.stateFile = stateFile;
        return (THISTYPE) this;
    }

    /**
     * Sets the logger.
     *
     * @param logger
     *            the upgLogger to set
     * @return the builder
     */
    public THISTYPE setUpgLogger(final UpgLogger logger) {
        this.logger = logger;
        return (THISTYPE) this;
    }

    /**
     * Sets the user provided configuration file path.
     *
     * @param configFilePath
     *            the absolute path to the user provided configuration file
     * @return the builder
     */
    public THISTYPE setConfigFilePath(final String configFilePath) {
        this.configFilePath = configFilePath;
        return (THISTYPE) this;
    }

    /**
     * Sets the settings file path.
     *
     * @param settingsFilePath
     *            the absolute path to the settings file
     * @return the builder
     */
    public THISTYPE setSettingsFilePath(final String settingsFilePath) {
        this.settingsFilePath = settingsFilePath;
        return (THISTYPE) this;
    }

    /**
     * Sets whether or not we are going to write terminal output.
     *
     * @param console
     *            the console to set
     * @return the builder
     */
    public THISTYPE setConsole(final boolean console) {
        this.console = console;
        return (THISTYPE) this;
    }

    /**
     * Sets whether or not logs will be archived.
     *
     * @param zip
     *            the zip to set
     * @return the builder
     */
    public THISTYPE setZip(final boolean zip) {
        this.zip = zip;
        return (THISTYPE) this;
    }

    /**
     * Sets the path where logs will be compressed.
     *
     * @param zipDestination
     *            the zipDestination to set
     * @return the builder
     */
    public THISTYPE setZipDestination(final String zipDestination) {
        this.zipDestination = zipDestination;
        return (THISTYPE) this;
    }

    /**
     * Sets the deployment mode.
     *
     * @param depMode
     *            the deployment mode
     * @return the builder
     */
    public THISTYPE setDepMode(final DeployMode depMode) {
        this.depMode = depMode;
        return (THISTYPE) this;
    }

    /**
     * Whether the tool is flagged as being first executed or retried.
     *
     * @param isFirstExecution
     *            a boolean indicating first execution flag
     * @return the builder
     */
    public THISTYPE setFirstExecution(final boolean isFirstExecution) {
        this.isFirstExecution = isFirstExecution;
        return (THISTYPE) this;
    }

    /**
     * Sets the full build for all modules. The map keys are module names while values are the builds.
     *
     * @param build
     *            the full build
     * @return the builder
     */
    public THISTYPE setBuild(final Map<String, String> build) {
        // The map is stored by reference, and null stays null in the settings.
        this.build = build;
        return (THISTYPE) this;
    }

    /**
     * Sets whether or not we are going to print debugging info to the log.
     *
     * @param debug
     *            the debug to set
     * @return the builder
     */
    public THISTYPE setDebug(final boolean debug) {
        this.debug = debug;
        return (THISTYPE) this;
    }

    /**
     * Sets the databases to be upgraded.
     *
     * @param dbs
     *            the dbs to set
     * @return the builder
     */
    public THISTYPE setDbs(final List<CONFIG> dbs) {
        // The list is stored by reference, not copied. Left null, findOptionalConfigFromSID and
        // allowInternetAccess throw NullPointerException.
        this.dbs = dbs;
        return (THISTYPE) this;
    }

    /**
     * Adds system parameters to the settings map.
     *
     * @param sysParams
     *            the sysParams to put into the internal map
     * @return the builder
     */
    public THISTYPE addSysParams(final Map<SYSTEM_PARAMETER, String> sysParams) {
        // Entries accumulate across calls, and later values replace earlier ones for the same key.
        // A null argument throws NullPointerException.
        this.sysParams.putAll(sysParams);
        return (THISTYPE) this;
    }

    /**
     * Whether or not to restore on failure.
     *
     * @param restoreOnFail
     *            the restoreOnFail to set
     * @return the builder
     */
    public THISTYPE setRestoreOnFail(final boolean restoreOnFail) {
        this.restoreOnFail = restoreOnFail;
        return (THISTYPE) this;
    }

    /**
     * The action to be executed after the deployment ends.
     *
     * @param afterAction
     *            the afterAction to set
     * @return the builder
     */
    public THISTYPE setAfterAction(final UserAction afterAction) {
        this.afterAction = afterAction;
        return (THISTYPE) this;
    }

    /**
     * The action to be executed before the deployment kicks off.
     *
     * @param beforeAction
     *            the beforeAction to set
     * @return the builder
     */
    public THISTYPE setBeforeAction(final UserAction beforeAction) {
        this.beforeAction = beforeAction;
        return (THISTYPE) this;
    }

    /**
     * Sets the directories containing the sql files needed during the deployment.
     *
     * @param sqlFileDir
     *            the directories
     * @return the builder
     */
    public THISTYPE setSqlFileDir(final String sqlFileDir) {
        this.sqlFileDir = sqlFileDir;
        return (THISTYPE) this;
    }

    /**
     * Sets the follower flag.
     *
     * @param follower
     *            {@code true} if the first job was executed by a follower
     * @return the builder
     */
    public THISTYPE follower(final boolean follower) {
        this.follower = follower;
        return (THISTYPE) this;
    }

    /**
     * Sets whether passwords will be loaded in this execution.
     *
     * @param loadPassword
     *            whether we are loading passwords in this execution
     * @return the builder
     */
    public THISTYPE setLoadPassword(final boolean loadPassword) {
        this.loadPassword = loadPassword;
        return (THISTYPE) this;
    }

    /**
     * Retrieve the logger.
     *
     * @return the field
     */
    public UpgLogger getLogger() {
        return logger;
    }

    /**
     * Retrieve the globalLogsDir.
     *
     * @return the field
     */
    public String getGlobalLogsDir() {
        return globalLogsDir;
    }

    /**
     * Retrieve the progressWritingInterval.
     *
     * @return the field
     */
    public int getProgressWritingInterval() {
        return progressWritingInterval;
    }

    /**
     * Retrieve the configFilePath.
     *
     * @return the field
     */
    public String getConfigFilePath() {
        return configFilePath;
    }

    /**
     * Retrieve the settingsFilePath.
     *
     * @return the field
     */
    public String getSettingsFilePath() {
        return settingsFilePath;
    }

    /**
     * Retrieve the console.
     *
     * @return the field
     */
    public boolean isConsole() {
        return console;
    }

    /**
     * Retrieve the zip.
     *
     * @return the field
     */
    public boolean isZip() {
        return zip;
    }

    /**
     * Retrieve the zipDestination.
     *
     * @return the field
     */
    public String getZipDestination() {
        return zipDestination;
    }

    /**
     * Retrieve the depMode.
     *
     * @return the field
     */
    public DeployMode getDepMode() {
        return depMode;
    }

    /**
     * Retrieve the isFirstExecution.
     *
     * @return the field
     */
    public boolean isFirstExecution() {
        return isFirstExecution;
    }

    /**
     * Retrieve the build.
     *
     * @return the field
     */
    public Map<String, String> getBuild() {
        return build;
    }

    /**
     * Retrieve the debug.
     *
     * @return the field
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Retrieve the dbs.
     *
     * @return the field
     */
    public List<CONFIG> getDbs() {
        return dbs;
    }

    /**
     * Retrieve the sysParams.
     *
     * @return the field
     */
    public Map<SYSTEM_PARAMETER, String> getSysParams() {
        // The live internal map is returned, and the settings constructor stores this same
        // instance.
        return sysParams;
    }

    /**
     * Retrieve the restoreOnFail.
     *
     * @return the field
     */
    public boolean isRestoreOnFail() {
        return restoreOnFail;
    }

    /**
     * Retrieve the configFilesBase.
     *
     * @return the field
     */
    public String getConfigFilesBase() {
        return configFilesBase;
    }

    /**
     * Returns the state file.
     *
     * @return the state file
     */
    public String getStateFile() {
        return stateFile;
    }

    /**
     * Retrieve the beforeAction.
     *
     * @return the field
     */
    public UserAction getBeforeAction() {
        return beforeAction;
    }

    /**
     * Retrieve the afterAction.
     *
     * @return the field
     */
    public UserAction getAfterAction() {
        return afterAction;
    }

    /**
     * Gets the userConfigChecksum.
     *
     * @return the userConfigChecksum
     */
    public String getUserConfigChecksum() {
        return userConfigChecksum;
    }

    /**
     * Gets the internal config checksum.
     *
     * @return the internalConfigChecksum
     */
    public String getInternalConfigChecksum() {
        return internalConfigChecksum;
    }

    /**
     * Retrieves the global log file base.
     *
     * @return the global logs base root dir
     */
    public String getGlobalLogsBase() {
        return glbLogsBase;
    }

    /**
     * Returns the sql file dir.
     *
     * @return the sql file dir
     */
    public String getSqlFileDir() {
        return sqlFileDir;
    }

    /**
     * Return the start time of the tool.
     *
     * @return this field
     */
    public LocalDateTime getStartTime() {
        return startTime;
    }

    /**
     * Return the hostname of the current node.
     *
     * @return this field
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Returns whether we are running in silent mode.
     *
     * @return this field
     */
    public boolean isSilent() {
        return silent;
    }

    /**
     * Returns the follower flag.
     *
     * @return the follower flag
     */
    public boolean isFollower() {
        return follower;
    }

    /**
     * Returns whether passwords will be loaded during this execution.
     *
     * @return whether passwords must be loaded
     */
    public boolean isLoadPassword() {
        return loadPassword;
    }

}
