package oracle.upgrade.autoupgrade.config;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;
import oracle.commons.config.MonitorType;

/**
 * Process-wide configuration, published through setInstance and read through getInstance. Fields
 * that come from the builder are final. The logger, the console flag, the first-execution flag,
 * the global action flags, the job backup and the restore list can still change after
 * construction.
 */
public final class Settings implements Serializable {

    private static final long serialVersionUID = 7423137526206215933L;

    /**
     * Initialized per instance, not from the builder. Because it is non-transient, it is written
     * out with the rest of the object when serialized.
     */
    private final Language lang = Language.getInstance();

    /**
     * Copied from the builder's follower flag and never changed afterwards.
     */
    private final boolean follower;
    /**
     * Auto upgrade global log file
     */
    private transient UpgLogger logger;
    /**
     * Auto upgrade normal logs directory
     */
    private final String autoUpgLogs;
    /**
     * Configuration file path
     */
    private final String configFilePath;
    /**
     * Execution type
     */
    private boolean console;
    /**
     * Deployment mode
     */
    private final DeployMode depMode;
    /**
     * If this is the first execution
     */
    private transient boolean firstExecution;
    /**
     * Build information
     */
    private final Map<String, String> build;
    /**
     * Debug mode
     */
    private final boolean debug;
    /**
     * Is zip mode?
     */
    private final boolean zip;
    /**
     * SID
     */
    private final List<String> sid;
    /**
     * Upgrade databases configuration
     */
    private final List<UpgradeConfig> dbs;
    /**
     * Java system parameters
     */
    private final Map<SysParameter, String> sysParams;
    /**
     * Should restore on fail be executed?
     */
    private final boolean restoreOnFail;
    /**
     * Configuration file(s) path
     */
    private final String configFilesBase;
    /**
     * Global logs base
     */
    private final String glbLogsBase;
    /**
     * State file
     */
    private final String stateFile;
    /**
     * User action to be executed before the upgrade
     */
    private final UserAction beforeAction;
    /**
     * User action to be executed after the upgrade
     */
    private final UserAction afterAction;
    /**
     * User configuration checksum
     */
    private final String userConfigChecksum;
    /**
     * Internal configuration checksum
     */
    private final String internalConfigChecksum;
    /**
     * Directory where SQL files are stored
     */
    private final String sqlFileDir;
    /**
     * Auto Upgrade start time
     */
    private final LocalDateTime auStartTime;
    /**
     * Hostname
     */
    private final String hostname;
    /**
     * Silent mode
     */
    private final boolean silent;
    /**
     * Stays null until setInstance is called. There is no lazy creation here, so getInstance fails
     * until a caller publishes an instance. The field is not volatile and nothing is synchronized,
     * so setInstance should run before other threads read it.
     */
    private static Settings settings = null;
    private boolean globalBeforeActionExecuted = false;
    private boolean globalAfterActionExecuted = false;
    /**
     * A private copy of the job map. setJobsBackUp replaces its contents in place, so the field
     * itself never changes identity.
     */
    private final Map<Integer, Job> jobsBackUp = new HashMap<>();
    /**
     * A non-empty list switches getMonitorType to RESTORE.
     */
    private final List<Integer> systemRestores = new ArrayList<>();
    /**
     * Always true, so getMonitorType returns DEPLOY whenever there are no restore jobs, and NONE
     * is never returned.
     */
    private final boolean useMonitor = Boolean.TRUE;
    private final boolean loadPassword;

    /**
     * Deliberately prints no field values, so logging this object does not reveal paths, checksums
     * or the database list.
     */
    @Override
    public String toString() {
        return "Initialized";
    }


    /**
     * Package-private constructor; instances are created through SettingsBuilder
     *
     * @param builder Information built during startup phase
     */
    /*package*/ Settings(final SettingsBuilder builder) {

        // The builder's values are stored as given, including nulls, and no field is validated.
        // The list and map references are shared with the builder, not copied.
        this.logger = builder.getLogger();
        this.autoUpgLogs = builder.getAutoUpgLogs();
        this.configFilePath = builder.getConfigFilePath();
        this.console = builder.isConsole();
        this.depMode = builder.getDepMode();
        this.firstExecution = builder.isFirstExecution();
        this.build = builder.getBuild();
        this.debug = builder.isDebug();
        this.dbs = builder.getDbs();
        this.silent = builder.isSilent();
        this.sysParams = builder.getSysParams();
        this.restoreOnFail = builder.isRestoreOnFail();
        this.configFilesBase = builder.getConfigFilesBase();
        this.stateFile = builder.getStateFile();
        this.beforeAction = builder.getBeforeAction();
        this.afterAction = builder.getAfterAction();
        this.userConfigChecksum = builder.getUserConfigChecksum();
        this.internalConfigChecksum = builder.getInternalConfigChecksum();
        this.glbLogsBase = builder.getGlobalLogsBase();
        this.zip = builder.isZip();
        this.sid = builder.getSID();
        this.sqlFileDir = builder.getSqlFileDir();
        this.auStartTime = builder.getAuStartTime();
        this.hostname = builder.getHostname();
        this.follower = builder.isFollower();
        this.loadPassword = builder.isLoadPassword();

    }

    /**
     * Gets instance of the class given that this signals a singleton implementation
     *
     * @return the only instance of the class
     */
    public static Settings getInstance() {
        // Calling this before setInstance throws instead of building a default instance.
        if (settings == null) {
            throw new IllegalStateException();
        }
        return settings;
    }

    /**
     * @return true or false to signal if settings were already built and can be grabbed
     */
    public static boolean isSettingsDefined() {
        return settings != null;
    }

    /**
     * Sets instance of the class from builder
     *
     * @param iSettings instance build from calling builder.create()
     */
    public static void setInstance(final Settings iSettings) {
        // Passing null throws NullPointerException, and the existing instance is left unchanged. A
        // second call replaces the first instance.
        settings = Objects.requireNonNull(iSettings);
    }

    /**
     * The match ignores case, so "orcl" finds "ORCL". If several entries share a SID, findAny may
     * return any of them. Throws NullPointerException if dbs is null or if an entry has a null
     * SID.
     */
    public Optional<UpgradeConfig> findOptionalUpgradeConfigFromSID(final String sid) {
        return dbs.stream().filter(uc -> uc.getSID().equalsIgnoreCase(sid)).findAny();
    }

    /**
     * Method to unify the call to obtain the UpgradeConfig of a certain db
     *
     * @param sid Database SID
     * @return The UpgradeConfig found for a given sid or throws IllegalArgumentException
     * if not found
     */
    public UpgradeConfig findUpgradeConfigFromSID(final String sid) {
        // Logs the missing SID before throwing, so the failure shows up in the global log even if
        // the caller catches the exception.
        return this.findOptionalUpgradeConfigFromSID(sid).orElseThrow(() -> {
            logger.error(lang.entxt("SETTINGS_NO_UC", sid));
            return new IllegalArgumentException(sid);
        });
    }

    /**
     * Accesor function for autoUpgLogs
     *
     * @return A String value holding the directory for the log files
     */
    public String getAutoUpgLogs() {
        return autoUpgLogs;
    }

    /**
     * Copies the entries, so later changes to the caller's map do not reach the backup. Passing
     * null throws NullPointerException after the old contents have already been cleared.
     */
    public void setJobsBackUp(Map<Integer, Job> jobs) {
        this.jobsBackUp.clear();
        this.jobsBackUp.putAll(new HashMap<>(jobs));
    }

    /**
     * Returns the live internal map, so callers can change the stored backup through it.
     */
    public Map<Integer, Job> getJobs() {
        return this.jobsBackUp;
    }

    /**
     * Accesor function for configFilePath
     *
     * @return A String value pointing to the configuration file(s) path
     */
    public String getConfigFilePath() {
        return configFilePath;
    }

    /**
     * Accesor function for console (allow console queries or not)
     *
     * @return A Boolean value stating whether console is enabled
     */
    public boolean isConsole() {
        return console;
    }

    /**
     * Accesor function for depMode
     *
     * @return A DeployMode object containing the current deploy mode
     */
    public DeployMode getDepMode() {
        return depMode;
    }

    /**
     * Accesor function for follower mode
     *
     * @return true if follower is being started
     */
    public boolean isFollower() {
        return follower;
    }


    /**
     * Accesor function for firstExecution
     *
     * @return A Boolean value pointing to if it is the first execution
     */
    public boolean isFirstExecution() {
        return firstExecution;
    }

    /**
     * Accesor function for build
     *
     * @return A Map containing key-value pairs of build information
     */
    public Map<String, String> getBuild() {
        return build;
    }

    /**
     * Accesor function for debug execution (more information at the logs file)
     *
     * @return A Boolean value pointing to if it is debug
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Accesor function for upgrade databases
     *
     * @return A List object containing a list of UpgradeConfig, being each one a
     * configuration entry of a different db to upgrade
     */
    public List<UpgradeConfig> getUpgradeConfigEntries() {
        return dbs;
    }

    /**
     * Accesor function for system parameters
     *
     * @param parameter Parameter descried in SysParameter.java
     * @return Parameter value as a String
     */
    public String sysParam(final SysParameter parameter) {
        // Returns null for a parameter that was never added to the builder.
        return sysParams.get(parameter);
    }

    /**
     * Method to obtain parameter int value as detailed in sysParams
     *
     * @param parameter Parameter descried in SysParameter.java
     * @return Paramter value as an int
     * @throws NumberFormatException Thrown if the parameter is not numeric
     */
    public int sysIntParam(final SysParameter parameter) {
        // A missing parameter gives null, which makes parseInt throw NumberFormatException. For
        // example, "30" gives 30, while "30s" or null throws.
        return Integer.parseInt(sysParam(parameter));
    }

    /**
     * Accesor function for restoreOnFail
     *
     * @return A Boolean value pointing to if restore on fail is set or not
     */
    public boolean isRestoreOnFail() {
        return restoreOnFail;
    }

    /**
     * Accesor function for logger
     *
     * @return A UpgLogger object containing a instance that is the global
     * auto upgrade logger
     */
    public UpgLogger getLogger() {
        return logger;
    }

    /**
     * Accesor function for configFilesBase
     *
     * @return A String value pointing to the configuration file(s) path
     */
    public String getConfigFilesBase() {
        return configFilesBase;
    }

    /**
     * Accesor function for glbLogsBase
     *
     * @return A String value pointing to the globa logs base
     */
    public String getGlobalLogsBase() {
        return glbLogsBase;
    }

    /**
     * Accesor function for stateFile
     *
     * @return A String value points to the state file
     */
    public String getStateFile() {
        return stateFile;
    }

    /**
     * Accesor function to replace the logger value
     *
     * @param logger UpgLogger instance to be used from now on
     */
    public void setLogger(final UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * Accesor function to change firstExecution value
     *
     * @param firstExecution Boolean value which indicates if it is first
     *                       execution
     */
    public void setFirstExecution(final boolean firstExecution) {
        this.firstExecution = firstExecution;
    }

    /**
     * Accesor function for beforeAction
     *
     * @return A UserAction object instance which is the user action
     * to be executed before the auto upgrade
     */
    public UserAction getBeforeAction() {
        return beforeAction;
    }

    /**
     * Accesor function for afterAction
     *
     * @return A UserAction object instance which is the user action
     * to be executed after the auto upgrade
     */
    public UserAction getAfterAction() {
        return afterAction;
    }

    /**
     * Accesor function for userConfigChecksum
     *
     * @return A String value with the checksum of the configuration file
     */
    public String getUserConfigChecksum() {
        return userConfigChecksum;
    }

    /**
     * Accesor function for internalConfigChecksum
     *
     * @return A String value with the checksum of the internal configuration
     */
    public String getInternalConfigChecksum() {
        return internalConfigChecksum;
    }

    /**
     * Accesor function for zip
     *
     * @return A Boolean value stating wether or not it is zip mode
     */
    public boolean isZip() {
        return zip;
    }

    /**
     * Accesor function for sid
     *
     * @return A List object being each entry a String value with a SID selected
     * to work on
     */

    public List<String> getSID() {
        return sid;
    }

    /**
     * @return The SQL file directory
     */
    public String getSqlFileDir() {
        return sqlFileDir;
    }

    /**
     * Accesor function for console
     *
     * @param console is a boolean that the user wants to enable, disable console
     *                logging
     */
    public void setConsole(boolean console) {
        this.console = console;
    }

    /**
     * @return The global hostname
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * @return automatic upgrade start time
     */
    public LocalDateTime getAuStartTime() {
        return auStartTime;
    }

    public boolean isGlobalBeforeActionExecuted() {
        return this.globalBeforeActionExecuted;
    }

    public void setGlobalBeforeActionExecuted(boolean globalBeforeActionExecuted) {
        this.globalBeforeActionExecuted = globalBeforeActionExecuted;
    }

    public boolean isGlobalAfterActionExecuted() {
        return this.globalAfterActionExecuted;
    }

    public void setGlobalAfterActionExecuted(boolean globalAfterActionExecuted) {
        this.globalAfterActionExecuted = globalAfterActionExecuted;
    }

    /**
     * Each string is parsed with Integer.valueOf. For example, ["3","7"] becomes [3,7], and "x"
     * throws NumberFormatException after the list has already been cleared. An empty input list
     * turns system restore off.
     */
    public void setRestoreJobs(final List<String> systemRestores) {
        this.systemRestores.clear();
        this.systemRestores.addAll(systemRestores.stream().map(Integer::valueOf).collect(Collectors.toList()));
    }

    public boolean isSystemRestore() {
        return this.systemRestores.size() > 0;
    }

    /**
     * Returns the live internal list.
     */
    public List<Integer> systemRestoreJobs() {
        return this.systemRestores;
    }

    /**
     * Restore takes priority over deploy.
     */
    public MonitorType getMonitorType() {
        if (this.isSystemRestore()) {
            return MonitorType.RESTORE;
        } else if (this.useMonitor) {
            return MonitorType.DEPLOY;
        } else {
            return MonitorType.NONE;
        }
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isLoadPassword() {
        return loadPassword;
    }
}
