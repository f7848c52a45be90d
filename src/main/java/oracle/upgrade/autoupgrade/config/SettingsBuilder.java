/*
 * Collects startup values in mutable fields through chained setters, each of which returns this
 * same builder, and create() hands the builder itself to the package-private Settings constructor,
 * which reads every value back through the getters below. Nothing is validated or copied here.
 * Values never set reach Settings as their defaults: null for references, false for most flags,
 * true for silent and the text N/A for sqlFileDir. The resulting Settings still has to be passed
 * to Settings.setInstance before Settings.getInstance stops throwing IllegalStateException.
 */
package oracle.upgrade.autoupgrade.config;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * This is the java setting builder which is supposed to be self-explained. As a consequence, it is not documented as it
 * would need to handcraft the same text as the method signature sets; you can read class signature as a text instead of
 * a method signature.
 */
public final class SettingsBuilder {

    /**
     * Should be set when lookups may miss, because Settings.findUpgradeConfigFromSID logs through
     * this logger before throwing IllegalArgumentException for a SID with no matching entry.
     */
    private UpgLogger logger = null;
    private String autoUpgLogs = null;
    private String configFilePath = null;
    private String settingsFilePath = null;
    private boolean console = false;
    private DeployMode depMode = null;
    private boolean isFirstExecution = false;
    private Map<String, String> build = null;
    private boolean debug = false;
    private List<UpgradeConfig> dbs = null;
    /**
     * Final and created up front, so addSysParams always has a map to merge into; Settings keeps
     * this same map instance rather than a copy.
     */
    private final Map<SysParameter, String> sysParams = new HashMap<>();
    private boolean restoreOnFail = false;
    private String configFilesBase = null;
    private String stateFile = null;
    private UserAction beforeAction = null;
    private UserAction afterAction = null;
    private String userConfigChecksum = null;
    private String internalConfigChecksum = null;
    private String glbLogsBase = null;
    private boolean zip = false;
    private List<String> sid = null;
    private String zipDestination = null;
    /**
     * Defaults to the text N/A instead of null, so a builder that never calls setSqlFileDir makes
     * Settings.getSqlFileDir return N/A.
     */
    private String sqlFileDir = "N/A";
    private LocalDateTime auStartTime = null;
    private String hostname = null;
    /**
     * The one flag that defaults to true; a build that never calls silent(false) produces a silent
     * Settings.
     */
    private boolean silent = true;
    private boolean follower = false;
    private boolean loadPassword = false;

    /**
     * Calls Settings constructor to create the instance that provides access to application settings
     *
     * @return Settings constructor invocation
     */
    public Settings create() {
        // Each call builds a new Settings from the builder's current state, and references such as
        // the database list, SID list, build map and sysParams map are shared with it, not copied.
        // It does not register the instance as the Settings singleton.
        return new Settings(this);
    }

    public SettingsBuilder setAutoUpgLogs(final String autoUpgLogs) {
        this.autoUpgLogs = autoUpgLogs;
        return this;
    }

    public SettingsBuilder hostname(final String val) {
        this.hostname = val;
        return this;
    }

    public SettingsBuilder startTime(final LocalDateTime val) {
        this.auStartTime = val;
        return this;
    }

    public SettingsBuilder setConfigFilesBase(final String configFilesBase) {
        this.configFilesBase = configFilesBase;
        return this;
    }

    public SettingsBuilder setUserConfigChecksum(final String checksum) {
        this.userConfigChecksum = checksum;
        return this;
    }

    public SettingsBuilder silent(final boolean silent) {
        this.silent = silent;
        return this;
    }

    public SettingsBuilder setInternalConfigChecksum(final String checksum) {
        this.internalConfigChecksum = checksum;
        return this;
    }

    public SettingsBuilder setGlobalLogsBase(final String glbLogsBase) {
        this.glbLogsBase = glbLogsBase;
        return this;
    }

    public SettingsBuilder setStateFile(final String stateFile) {
        this.stateFile = stateFile;
        return this;
    }

    public SettingsBuilder setUpgLogger(final UpgLogger logger) {
        this.logger = logger;
        return this;
    }

    public SettingsBuilder setConfigFilePath(final String configFilePath) {
        this.configFilePath = configFilePath;
        return this;
    }

    public SettingsBuilder setSettingsFilePath(final String settingsFilePath) {
        this.settingsFilePath = settingsFilePath;
        return this;
    }


    public SettingsBuilder setConsole(final boolean console) {
        this.console = console;
        return this;
    }

    public SettingsBuilder setZip(final boolean zip) {
        this.zip = zip;
        return this;
    }

    /**
     * The list is kept by reference, so Settings.getSID later returns this same list object.
     */
    public SettingsBuilder setSID(final List<String> sid) {
        this.sid = sid;
        return this;
    }

    public SettingsBuilder setZipDestination(final String zipDestination) {
        this.zipDestination = zipDestination;
        return this;
    }

    public SettingsBuilder setDepMode(final DeployMode depMode) {
        this.depMode = depMode;
        return this;
    }

    /**
     * Settings marks its copy of this flag transient, so a serialized Settings comes back with it
     * false until Settings.setFirstExecution is called.
     */
    public SettingsBuilder setFirstExecution(final boolean isFirstExecution) {
        this.isFirstExecution = isFirstExecution;
        return this;
    }

    public SettingsBuilder setBuild(final Map<String, String> build) {
        this.build = build;
        return this;
    }

    public SettingsBuilder setDebug(final boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * Settings.findUpgradeConfigFromSID streams over this list and matches each entry's SID
     * ignoring case, so with a null list every lookup throws NullPointerException; with duplicate
     * SIDs findAny may return any of the matches.
     */
    public SettingsBuilder setDbs(final List<UpgradeConfig> dbs) {
        this.dbs = dbs;
        return this;
    }

    /**
     * Merges into the existing map instead of replacing it, so later calls win on shared keys:
     * adding {A=1} and then {A=2} leaves A mapped to 2. A null argument makes putAll throw
     * NullPointerException.
     */
    public SettingsBuilder addSysParams(final Map<SysParameter, String> sysParams) {
        this.sysParams.putAll(sysParams);
        return this;
    }

    public SettingsBuilder setRestoreOnFail(final boolean restoreOnFail) {
        this.restoreOnFail = restoreOnFail;
        return this;
    }

    public SettingsBuilder setAfterAction(final UserAction afterAction) {
        this.afterAction = afterAction;
        return this;
    }

    public SettingsBuilder setBeforeAction(final UserAction beforeAction) {
        this.beforeAction = beforeAction;
        return this;
    }

    public SettingsBuilder setSqlFileDir(final String sqlFileDir) {
        this.sqlFileDir = sqlFileDir;
        return this;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public String getAutoUpgLogs() {
        return autoUpgLogs;
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    public String getSettingsFilePath() {
        return settingsFilePath;
    }

    public boolean isConsole() {
        return console;
    }

    public boolean isZip() {
        return zip;
    }

    public List<String> getSID() {
        return sid;
    }

    public String getZipDestination() {
        return zipDestination;
    }

    public DeployMode getDepMode() {
        return depMode;
    }

    public boolean isFirstExecution() {
        return isFirstExecution;
    }

    public Map<String, String> getBuild() {
        return build;
    }

    public boolean isDebug() {
        return debug;
    }

    public List<UpgradeConfig> getDbs() {
        return dbs;
    }

    /**
     * Returns the live map; Settings stores it as is, so parameters added through this builder
     * after create() also show up in Settings.sysParam.
     */
    public Map<SysParameter, String> getSysParams() {
        return sysParams;
    }

    public boolean isRestoreOnFail() {
        return restoreOnFail;
    }

    public String getConfigFilesBase() {
        return configFilesBase;
    }

    public String getStateFile() {
        return stateFile;
    }

    public UserAction getBeforeAction() {
        return beforeAction;
    }

    public UserAction getAfterAction() {
        return afterAction;
    }

    public String getUserConfigChecksum() {
        return userConfigChecksum;
    }

    public String getInternalConfigChecksum() {
        return internalConfigChecksum;
    }

    public String getGlobalLogsBase() {
        return glbLogsBase;
    }

    public String getSqlFileDir() {
        return sqlFileDir;
    }

    public LocalDateTime getAuStartTime() {
        return auStartTime;
    }

    public String getHostname() {
        return hostname;
    }

    public boolean isSilent() {
        return silent;
    }

    public SettingsBuilder follower(final boolean follower) {
        this.follower = follower;
        return this;
    }

    public boolean isFollower() {
        return this.follower;
    }

    public boolean isLoadPassword() {
        return loadPassword;
    }

    /**
     * Unlike most setters here, this one takes a non-final parameter, but it still returns the
     * builder so that it chains like the others.
     */
    public SettingsBuilder setLoadPassword(boolean loadPassword) {
        this.loadPassword = loadPassword;
        return this;
    }
}
