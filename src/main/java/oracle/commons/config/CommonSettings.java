package oracle.commons.config;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.UserAction;

/**
 * The {@code CommonSettings} class holds all the user defined settings. This is where user defined input can be
 * accessed to be used throughout the various components of the tool.
 * <p>
 * Most fields are final so that the settings remain as defined by the user for the duration of the execution.
 * <p>
 * This class implements the {@code Serializable} interface so that settings can be archived.
 * <p>
 * Subclasses implement the abstract methods (see below) to provide their specific system parameters for retries and
 * timers.
 */
public abstract class CommonSettings<CONFIG extends CommonConfig, SYSTEM_PARAMETER extends CommonParameter, JOB extends CommonJob<?, ?, JOB>>
        implements Serializable {

    private static final long serialVersionUID = 779857699601680125L;
    private final Language lang = Language.getInstance();
    private final boolean follower;
    private final String globalLogsDir;
    private final int progressWritingInterval;
    private final String configFilePath;
    private boolean console;
    private final DeployMode depMode;
    private final Map<String, String> build;
    private final boolean debug;
    private final boolean zip;
    private final List<CONFIG> dbs;
    private final Map<SYSTEM_PARAMETER, String> sysParams;
    private final boolean restoreOnFail;
    private final String configFilesBase;
    private final String glbLogsBase;
    private final String stateFile;
    private final UserAction beforeAction;
    private final UserAction afterAction;
    private final String userConfigChecksum;
    private final String internalConfigChecksum;
    private final String sqlFileDir;
    private final LocalDateTime startTime;
    private final String hostname;
    private final boolean silent;
    // these fields may change during the execution
    private boolean globalBeforeActionExecuted = false;
    private boolean globalAfterActionExecuted = false;
    // those are container using copy to ensure objects are copied and not shared among settings objects
    private final Map<Integer, JOB> jobsBackUp = new HashMap<>();
    private final List<Integer> systemRestores = new ArrayList<>();
    // monitoring is always enabled
    private final boolean useMonitor = Boolean.TRUE;

    // CHECKSTYLE:OFF (allow a lot of non final fields)
    private final boolean loadPassword;
    // transient fields
    private transient UpgLogger logger;
    // can change during execution
    private transient boolean firstExecution;

    /**
     * CONSTRUCTOR.
     *
     * @param builder
     *            the {@code CommonSettingsBuilder}
     */
    public CommonSettings(final CommonSettingsBuilder<CONFIG, SYSTEM_PARAMETER, JOB, ?, ?> builder) {
        // logger is transient, so a deserialized instance has a null logger until setLogger is
        // called. Until then, findConfigFromSID would throw NullPointerException on a miss.
        logger = builder.getLogger();
        this.globalLogsDir = builder.getGlobalLogsDir();
        this.progressWritingInterval = builder.getProgressWritingInterval();
        this.configFilePath = builder.getConfigFilePath();
        this.console = builder.isConsole();
        this.depMode = builder.getDepMode();
        // firstExecution is transient, so it reads false after deserialization.
        this.firstExecution = builder.isFirstExecution();
        // build, dbs and sysParams are references to the builder's objects, not copies. Later
        // changes made through the builder appear in these settings.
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
        this.sqlFileDir = builder.getSqlFileDir();
        this.startTime = builder.getStartTime();
        this.hostname = builder.getHostname();
        this.follower = builder.isFollower();
        this.loadPassword = builder.isLoadPassword();
    }

    /**
     * Default constructor required for subclasses not in this package.
     */
    protected CommonSettings() {
        // Collections default to immutable empty instances so that readers do not hit null, while
        // the object and string fields stay null.
        this.follower = false;
        this.globalLogsDir = null;
        this.progressWritingInterval = 0;
        this.configFilePath = null;
        this.console = false;
        this.depMode = null;
        this.build = Collections.emptyMap();
        this.debug = false;
        this.zip = false;
        this.dbs = Collections.emptyList();
        this.sysParams = Collections.emptyMap();
        this.restoreOnFail = false;
        this.configFilesBase = null;
        this.glbLogsBase = null;
        this.stateFile = null;
        this.beforeAction = null;
        this.afterAction = null;
        this.userConfigChecksum = null;
        this.internalConfigChecksum = null;
        this.sqlFileDir = null;
        this.startTime = null;
        this.hostname = null;
        this.silent = false;
        this.loadPassword = false;
        this.logger = null;
        this.firstExecution = false;
    }

    /**
     * Retrieve the configuration for a given target SID.
     *
     * @param sid
     *            the target SID we are looking for
     * @return the {@link CONFIG}
     */
    public Optional<CONFIG> findOptionalConfigFromSID(final String sid) {
        // SID matching ignores case, and when two entries share a SID, either one may be returned
        // because findAny gives no order guarantee. A null getSid() on any entry throws
        // NullPointerException here.
        return dbs.stream().filter(uc -> uc.getSid().equalsIgnoreCase(sid)).findAny();
    }

    /**
     * Retrieve the configuration for a given target SID.
     *
     * @param sid
     *            the target SID we are looking for
     * @return the {@link CONFIG}
     */
    public CONFIG findConfigFromSID(final String sid) {
        // The error is logged before the exception is thrown, so a missing SID appears in the log
        // even when the caller catches the exception. The exception message holds only the SID.
        return findOptionalConfigFromSID(sid).orElseThrow(() -> {
            logger.error(lang.entxt("SETTINGS_NO_UC", sid));
            return new IllegalArgumentException(sid);
        });
    }

    /**
     * Retrieve the configuration for the first configuration that has windows credentials stored globally. Locally
     * stored credentials do not count.
     *
     * @return the {@link CONFIG}
     */
    public Optional<CONFIG> findOptionalConfigWithGlobalWindowsCred() {
        // The literal "N/A" marks an entry without a Windows credential. Entries whose credential
        // is stored locally are also skipped. A null getWinCredential() would throw
        // NullPointerException, because equals is called on it.
        return dbs.stream()
                .filter(uc -> !uc.getWinCredential().equals("N/A") && !Utilities.isWinCredLocal(uc)).findAny();
    }

    /**
     * Retrieve the absolute path for the global logs directory.
     *
     * @return the path
     */
    public String getGlobalLogsDir() {
        return globalLogsDir;
    }

    /**
     * Retrieve the interval for progress file to be written.
     *
     * @return the progress file writing interval
     */
    public int getProgressWritingInterval() {
        return progressWritingInterval;
    }

    /**
     * Sets the jobs that were created from the config entries with current settings.
     *
     * @param jobs
     *            the jobs
     */
    public void setJobsBackUp(final Map<Integer, JOB> jobs) {
        // The backup map is final, so it is cleared and refilled rather than replaced. Passing
        // this settings object's own map as the argument would empty it before the copy, because
        // clear runs before the copy is taken.
        this.jobsBackUp.clear();
        // Only the map is copied. The JOB values are the same instances, so a later change to a
        // job shows up in both maps.
        this.jobsBackUp.putAll(new HashMap<>(jobs));
    }

    /**
     * Retrieves the jobs that were created from the config entries with current settings.
     *
     * @return the jobs
     */
    public Map<Integer, JOB> getJobs() {
        // The live backup map is returned, not a copy, so callers that change it change the
        // settings.
        return jobsBackUp;
    }

    /**
     * Retrieve the config file path.
     *
     * @return the configFilePath a {@code String} providing the absolute path
     */
    public String getConfigFilePath() {
        return configFilePath;
    }

    /**
     * Is console mode enabled.
     *
     * @return whether or not we are running in terminal mode
     */
    public boolean isConsole() {
        return console;
    }

    /**
     * Retrieve the deployment mode.
     *
     * @return the deployment mode
     */
    public DeployMode getDepMode() {
        return depMode;
    }

    /**
     * Returns whether the first job was executed by a follower.
     *
     * @return {@code true} if executed by a follower and {@code false} otherwise
     */
    public boolean isFollower() {
        return follower;
    }

    /**
     * The first execution flag.
     *
     * @return {@code true} if this is the first execution and {@code false} otherwise
     */
    public boolean isFirstExecution() {
        return firstExecution;
    }

    /**
     * Returns all the build numbers.
     *
     * @return the build map, keys being module names, values being the version of the build
     */
    public Map<String, String> getBuild() {
        return build;
    }

    /**
     * Indicates whether {@code DEBUG} entries are allowed in the log file.
     *
     * @return {@code true} if debug mode activated and {@code false} otherwise
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Retrieve all the defined profiles.
     *
     * @return the profiles
     */
    public List<CONFIG> getConfigEntries() {
        return dbs;
    }

    /**
     * A generic get for the specific system parameter objects.
     *
     * @param parameter
     *            the system parameter
     * @return the value of the parameter
     */
    public String sysParam(final SYSTEM_PARAMETER parameter) {
        // Returns null for a parameter that was never set.
        return sysParams.get(parameter);
    }

    /**
     * Replaces the system parameters with the given ones.
     *
     * @param sysParams
     *            the new system parameter
     */
    public void changeSysParams(final Map<SYSTEM_PARAMETER, String> sysParams) {
        // This clears the map received from the builder. In the no-argument constructor that map
        // is Collections.emptyMap(), so clear and putAll would throw UnsupportedOperationException
        // there. The builder's own map is the same instance, so the change shows through it as
        // well.
        this.sysParams.clear();
        this.sysParams.putAll(sysParams);
    }

    /**
     * Provides the value for a system parameter while casting in into an {@code Integer}.
     *
     * @param parameter
     *            the system parameter
     * @return the value for this system parameter
     */
    public int sysIntParam(final SYSTEM_PARAMETER parameter) {
        // A missing parameter reaches parseInt as null, and non-numeric text also throws
        // NumberFormatException.
        return Integer.parseInt(sysParam(parameter));
    }

    /**
     * Whether to restore on deployment failure.
     *
     * @return {@code true} if restore is requested and {@code false} otherwise
     */
    public boolean isRestoreOnFail() {
        return restoreOnFail;
    }

    /**
     * Gets the logger as defined by the user.
     *
     * @return {@code UpgLogger} object
     */
    public UpgLogger getLogger() {
        return logger;
    }

    /**
     * Get the configuration file base root directory.
     *
     * @return the absolute directory path
     */
    public String getConfigFilesBase() {
        return configFilesBase;
    }

    /**
     * Retrieves the global log file base.
     *
     * @return the base directory for global log files.
     */
    public String getGlobalLogsBase() {
        return glbLogsBase;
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
     * Set the logger, used in the programmatic interface.
     *
     * @param logger
     *            the logger
     */
    public void setLogger(final UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * Sets whether this is the first execution.
     *
     * @param firstExecution
     *            the flag indicating whether this is the first execution
     */
    public void setFirstExecution(final boolean firstExecution) {
        this.firstExecution = firstExecution;
    }

    /**
     * The code to be executed before the job execution begins.
     *
     * @return the beforeAction
     */
    public UserAction getBeforeAction() {
        return beforeAction;
    }

    /**
     * The code to be executed after the job completes.
     *
     * @return the afterAction
     */
    public UserAction getAfterAction() {
        return afterAction;
    }

    /**
     * Obtain the checksum of user defined configuration file.
     *
     * @return the checksum
     */
    public String getUserConfigChecksum() {
        return userConfigChecksum;
    }

    /**
     * Obtain the checksum of internal configuration file.
     *
     * @return the checksum
     */
    public String getInternalConfigChecksum() {
        return internalConfigChecksum;
    }

    /**
     * Is zip activated to compress logs at the end of the execution.
     *
     * @return the zipLogs whether or not to compress logs in {@code zip} format at the end of run
     */
    public boolean isZip() {
        return zip;
    }

    /**
     * Retrieve the user defined directories containing sql files.
     *
     * @return the sqlFileDir
     */
    public String getSqlFileDir() {
        return sqlFileDir;
    }

    /**
     * Change console mode. This only changes the current execution.
     *
     * @param console
     *            whether or not to enable terminal console mode
     */
    public void setConsole(final boolean console) {
        this.console = console;
    }

    /**
     * The {@code hostname} where we are running the tool.
     *
     * @return the hostname
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * The time the tool was started.
     *
     * @return the startTime
     */
    public LocalDateTime getStartTime() {
        return startTime;
    }

    /**
     * Indicates whether the global before action has been executed.
     *
     * @return {@code true} if execution was kicked off and {@code false} otherwise
     */
    public boolean isGlobalBeforeActionExecuted() {
        return globalBeforeActionExecuted;
    }

    /**
     * Mark whether the global before action has been executed.
     *
     * @param globalBeforeActionExecuted
     *            the updated state
     */
    public void setGlobalBeforeActionExecuted(final boolean globalBeforeActionExecuted) {
        this.globalBeforeActionExecuted = globalBeforeActionExecuted;
    }

    /**
     * Indicates whether the global after action has been executed.
     *
     * @return {@code true} if execution was kicked off and {@code false} otherwise
     */
    public boolean isGlobalAfterActionExecuted() {
        return globalAfterActionExecuted;
    }

    /**
     * Mark whether the global after action has been executed.
     *
     * @param globalAfterActionExecuted
     *            the updated state
     */
    public void setGlobalAfterActionExecuted(final boolean globalAfterActionExecuted) {
        this.globalAfterActionExecuted = globalAfterActionExecuted;
    }

    /**
     * List of jobs to restore. This convenience method converts the given strings to a list of {@code Integer}.
     *
     * @param systemRestores
     *            the jobs to restore at the system level
     */
    public void setRestoreJobs(final List<String> systemRestores) {
        this.systemRestores.clear();
        // Every string must parse as an Integer, or NumberFormatException is thrown. Because the
        // list is cleared first, a failed parse leaves it empty. Duplicates are kept.
        this.systemRestores.addAll(systemRestores.stream().map(Integer::valueOf).collect(Collectors.toList()));
    }

    /**
     * Indicates whether a system restore is requested.
     *
     * @return restore is enabled for at least one job
     */
    public boolean isSystemRestore() {
        return !systemRestores.isEmpty();
    }

    /**
     * Get jobs to system restore.
     *
     * @return the systemRestores the jobs to restore at the system level
     */
    public List<Integer> systemRestoreJobs() {
        // The live list is returned, so a caller that changes it also changes the result of
        // isSystemRestore and getMonitorType.
        return systemRestores;
    }

    /**
     * Get the type of monitor to start.
     *
     * @return the type of monitor to use
     */
    public MonitorType getMonitorType() {
        // useMonitor is always true, so NONE is never returned. RESTORE takes priority over DEPLOY
        // whenever any restore job has been set.
        if (!useMonitor) {
            return MonitorType.NONE;
        }
        if (isSystemRestore()) {
            return MonitorType.RESTORE;
        }
        return MonitorType.DEPLOY;
    }

    /**
     * Indicates whether we are executing in silent mode.
     *
     * @return {@code true} if tool is running in silent mode and {@code false} otherwise
     */
    public boolean isSilent() {
        return silent;
    }

    /**
     * Determines if password keys must be loaded.
     *
     * @return {@code true} if password must be loaded and {@code false} otherwise
     */
    public boolean isLoadPassword() {
        return loadPassword;
    }

    /**
     * Return the path of the {@code aru} directory under the global logs directory.
     *
     * @return the aru path
     */
    public Path getAruPath() {
        // A null global logs directory makes Paths.get throw NullPointerException. For example, a
        // directory of "/logs" gives "/logs/aru".
        return Paths.get(getGlobalLogsDir()).resolve("aru");
    }

    public abstract SYSTEM_PARAMETER getLsjNoConsoleTimerParameter();

    public abstract SYSTEM_PARAMETER getSystemChecksAbortTimer();

    public abstract List<Integer> getRetryHttpCodes();

    /**
     * Checks whether Internet access is required for any reason.
     *
     * @return {@code true} if a download is performed or passwords are loaded and {@code false} otherwise
     */
    public boolean allowInternetAccess() {
        // A null deploy mode throws NullPointerException. This happens with the no-argument
        // constructor and with a builder where setDepMode was never called. The checks are ordered
        // so the config entries are only scanned when neither global flag is set.
        if (getDepMode().isDownload()) {
            return true;
        }
        if (isLoadPassword()) {
            return true;
        }
        // If a single entry downloads, Internet access is enabled for the whole run.
        return getConfigEntries().stream().anyMatch(CommonConfig::isDownload);
    }

    // CHECKSTYLE:ON

    /**
     * Display the current settings as a String.
     */
    @Override
    public String toString() {
        // Fields are sorted by name so the output order is stable, since getDeclaredFields returns
        // them in no set order. Only fields declared in this class are listed, not fields added by
        // subclasses.
        Comparator<Field> fieldComparator = Comparator.comparing(Field::getName);
        Field[] fields = CommonSettings.class.getDeclaredFields();
        Arrays.sort(fields, fieldComparator);
        final StringBuilder sb = new StringBuilder();
        for (Field f : fields) {
            // config entries are not listed
            if (f.getName().equals("dbs")) {
                continue;
            }
            try {
                // Private fields are read without setAccessible. This works only because this
                // class declares them, and any access failure drops that field silently. Static
                // fields such as serialVersionUID are listed as well.
                final Object o = f.get(this);
                final String strValue = o != null ? o.toString() : "null";
                sb.append(f.getName()).append(": [").append(strValue).append("] ").append(Constants.NEW_LINE);
            } catch (final IllegalArgumentException | IllegalAccessException e) {
                // nothing to do here
            }
        }
        // trim removes the trailing space and the last NEW_LINE.
        return sb.toString().trim();
    }

    public int getSystemChecksAbortTimerAsInt() {
        // This throws NumberFormatException when the timer parameter is absent or not numeric.
        return sysIntParam(getSystemChecksAbortTimer());
    }

}
