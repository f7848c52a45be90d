/*
 * Holds the values one config-file entry gives before the full configs exist, and answers the
 * CommonConfig calls that need only those values. The constructor reads every value once through
 * the gear's config-file parser for the entry's prefix, storing N/A where a value is missing. The
 * getters then return these strings or fixed answers, such as no containers and not a CDB.
 * testConnection passes this object to ExecuteSql, runs a one-row query and sorts the outcome into
 * ConnectionStatus by exception type and ORA code. All fields are final, so nothing changes after
 * construction.
 */
package oracle.commons.config;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commons.pojo.Directory;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.helpers.ZipUtils;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.HcheckOption;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.commons.pojos.TuneSetting;

/**
 * A config entry of the config file as far as it is known before the configs are made: its SID,
 * homes and directories, from the values the gear has read for the entry's prefix. It serves to
 * connect to the entry's database, e.g. to find whether passwords must be loaded first; what can
 * only be known from the database throws IllegalStateException.
 */
public class GearConfig implements CommonConfig {

    /**
     * Marks a missing value. Presence is tested with equals against this text, so an entry whose
     * value is literally written as N/A reads the same as one that has no value.
     */
    private static final String NOT_DEFINED = "N/A";

    /**
     * The outcome of a connection test.
     */
    public enum ConnectionStatus {
        /** the query ran */
        SUCCEED,
        /** the login was refused, e.g. a password is needed */
        LOGIN_FAIL,
        /** the query failed otherwise */
        SQL_FAIL,
        /** the SQL client could not be run */
        PROCESS_FAIL
    }

    /**
     * Every field is set once in the constructor. Missing values hold N/A, except node, which
     * takes whatever the gear's node parameter returns for the prefix.
     */
    private final String prefix;
    private final String sid;
    private final String node;
    private final String sourceHome;
    private final String sourceBase;
    private final String sourceTnsAdminDir;
    private final String sourceLdapAdminDir;
    private final String targetHome;
    private final String targetBase;
    private final String targetCdb;
    private final String logDir;
    private final String customEnv;
    private final String startTime;

    /**
     * @param gear the gear that read the config file
     * @param prefix the prefix of the entry
     */
    public GearConfig(final CommonGear<?, ?, ?, ?> gear, final String prefix) {
        // The parameters get their values only when the configs are assembled, after this is
        // used, so the values are read from the config file; the node is set earlier.
        final Function<ConfigParameter, String> value = param -> CommonConfigUtils
                .getValue(gear.getConfigFileParser(), param, prefix).orElse(NOT_DEFINED);
        this.prefix = prefix;
        this.sid = value.apply(CommonConfigParameters.sid);
        // The node is not passed through the N/A default, unlike the values read with the value
        // function.
        this.node = gear.getNodeConfigParam().getValue(prefix);
        this.sourceHome = value.apply(CommonConfigParameters.sourceHome);
        // Index 0 of the gear's Oracle base lookup is the one stored as the source base; index 1
        // is stored as the target base.
        this.sourceBase = gear.getOracleBase(prefix, 0).orElse(NOT_DEFINED);
        this.sourceTnsAdminDir = value.apply(CommonConfigParameters.sourceTnsAdminDir);
        this.sourceLdapAdminDir = value.apply(CommonConfigParameters.sourceLdapAdminDir);
        this.targetHome = value.apply(CommonConfigParameters.targetHome);
        this.targetBase = gear.getOracleBase(prefix, 1).orElse(NOT_DEFINED);
        // If the gear has no target-CDB parameter at all, the Optional is empty and the field
        // holds N/A, the same as when the parameter is present but unset.
        this.targetCdb = gear.getTargetCdbConfigParam().map(value).orElse(NOT_DEFINED);
        final String entryLogDir = value.apply(CommonConfigParameters.logsDirectory);
        // The N/A placeholder is turned back into null, so ZipUtils.getSIDPath sees an entry with
        // no log directory of its own rather than a directory path of N/A. The global logs base
        // and the SID, which may itself be N/A, are passed in either case.
        this.logDir = ZipUtils.getSIDPath(entryLogDir.equals(NOT_DEFINED) ? null : entryLogDir, gear.getGlobalLogsBase(), sid);
        this.customEnv = value.apply(CommonConfigParameters.env);
        this.startTime = value.apply(CommonConfigParameters.startTime);
    }

    /**
     * Runs a query in the entry's database.
     *
     * @param selectDB the database to connect to
     * @param logger the logger
     * @return the outcome
     */
    public ConnectionStatus testConnection(final ExecutionEnv.SelectDB selectDB, final UpgLogger logger) {
        try {
            // The query reads no user data, so it succeeds whenever the login works. Any result
            // counts as success.
            ExecuteSql.execFromSelectDB(logger, this, selectDB).simpleQuery("select 1 from sys.dual;");
            return ConnectionStatus.SUCCEED;
        } catch (final SQLException e) {
            // The warning logs the full exception before it is classified, so the ORA code and
            // text stay in the log even though only the status is returned.
            logger.warn(e.getMessage(), e);
            // String.valueOf turns a null message into the text "null", so the contains checks
            // below cannot throw. For example, a message starting with ORA-01031 gives LOGIN_FAIL,
            // and any other code gives SQL_FAIL.
            final String msg = String.valueOf(e.getMessage());
            // invalid credentials, insufficient privileges
            return msg.contains("ORA-01017") || msg.contains("ORA-01031") ? ConnectionStatus.LOGIN_FAIL
                    : ConnectionStatus.SQL_FAIL;
        } catch (final RuntimeException e) {
            // Any unchecked failure, including one raised while building the executor for
            // selectDB, is reported as PROCESS_FAIL. Errors that are not exceptions still
            // propagate to the caller.
            logger.warn(e.getMessage(), e);
            return ConnectionStatus.PROCESS_FAIL;
        }
    }

    @Override
    public String getSid() {
        return sid;
    }

    /**
     * Answered from the SID read for the entry, as getInstanceName is, since the entry gives no
     * separate database name.
     */
    @Override
    public String getDbName() {
        return sid;
    }

    /**
     * Always N/A, because the unique name can only be read from the database.
     */
    @Override
    public String getDbUniqueName() {
        return NOT_DEFINED;
    }

    @Override
    public String getInstanceName() {
        return sid;
    }

    /**
     * Always false, which fits getContainer and getInitialContainer always returning empty and
     * isContainerRoot always returning false.
     */
    @Override
    public boolean isCdb() {
        return false;
    }

    @Override
    public String getLogDir() {
        return logDir;
    }

    @Override
    public Optional<String> getOptionalTargetCdb() {
        // For example, an entry with no target CDB holds N/A and gives Optional.empty(), while a
        // value of CDB1 gives Optional.of("CDB1").
        return targetCdb.equals(NOT_DEFINED) ? Optional.empty() : Optional.of(targetCdb);
    }

    @Override
    public Optional<Container> getContainer(String conName) {
        return Optional.empty();
    }

    @Override
    public Optional<Container> getInitialContainer(String conName) {
        return Optional.empty();
    }

    @Override
    public String getCustomEnv() {
        return customEnv;
    }

    @Override
    public CommonWorkOption getCommonWorkOption() {
        // This and the other throwing getters raise an IllegalStateException with no message, so
        // only the stack trace shows which getter was called.
        throw new IllegalStateException();
    }

    @Override
    public boolean isContainerRoot(String conName) {
        return false;
    }

    @Override
    public String getTraceDir() {
        throw new IllegalStateException();
    }

    @Override
    public Path getPath(Directory dir) {
        throw new IllegalStateException();
    }

    @Override
    public Map<Directory, String> getPathMap() {
        throw new IllegalStateException();
    }

    @Override
    public void clearPathMap() {
        throw new IllegalStateException();
    }

    @Override
    public void addPath(Directory pathName, Path pathValue) {
        throw new IllegalStateException();
    }

    @Override
    public List<Container> getPdbList() {
        throw new IllegalStateException();
    }

    @Override
    public List<Container> getContainerList() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isIncludeCDBRoot() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isIncludePDBSeed() {
        throw new IllegalStateException();
    }

    @Override
    public String getStartTime() {
        // The raw value from the file, or N/A if none was given. No parsing into a time happens
        // here.
        return startTime;
    }

    @Override
    public boolean isRestoration() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isDropGrp() {
        throw new IllegalStateException();
    }

    @Override
    public DbCpu getCpu() {
        throw new IllegalStateException();
    }

    @Override
    public String getCheckListFile() {
        throw new IllegalStateException();
    }

    @Override
    public String getNode() {
        return node;
    }

    @Override
    public boolean isRunCheck(Class<?> check) {
        throw new IllegalStateException();
    }

    @Override
    public String getWinCredential() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isDeleteWinCredentialFile() {
        throw new IllegalStateException();
    }

    @Override
    public Optional<String> getTuneSetting(TuneSetting tuneSetting) {
        throw new IllegalStateException();
    }

    @Override
    public Optional<HcheckOption> getHcheckOption() {
        throw new IllegalStateException();
    }

    @Override
    public List<String> getPdbNamesList(Enum<?> stage) {
        throw new IllegalStateException();
    }

    @Override
    public Function<Container, String> getPdbNameFunction(Enum<?> stage) {
        throw new IllegalStateException();
    }

    @Override
    public boolean isPatchingInNormalMode() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isPatch() {
        // UtilityOptions.filterByCommonScope calls config.isPatch() only when the scope is not
        // ALL. A GearConfig can therefore pass through that filter only for ALL-scope checks; any
        // other scope throws.
        throw new IllegalStateException();
    }

    @Override
    public String getSourceHome() {
        return sourceHome;
    }

    @Override
    public String getSourceVersion() {
        throw new IllegalStateException();
    }

    @Override
    public String getSourceCompatible() {
        throw new IllegalStateException();
    }

    @Override
    public String getSourceBase() {
        return sourceBase;
    }

    @Override
    public String getSourceOrabaseHome() {
        throw new IllegalStateException();
    }

    @Override
    public String getSourceOracleBaseConfig() {
        throw new IllegalStateException();
    }

    @Override
    public String getSourceTnsAdminDir() {
        return sourceTnsAdminDir;
    }

    @Override
    public String getSourceLdapAdminDir() {
        return sourceLdapAdminDir;
    }

    @Override
    public boolean isSourceOHReadOnly() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isSourceBaseConfigShared() {
        throw new IllegalStateException();
    }

    @Override
    public DbEdition getDbEdition() {
        throw new IllegalStateException();
    }

    @Override
    public DatabaseRole getDbRole() {
        throw new IllegalStateException();
    }

    @Override
    public Multimap<String, PatchRecord> getPatches() {
        throw new IllegalStateException();
    }

    @Override
    public RACPojo getSourceCluster() {
        // A new RACPojo is built on each call from the SID and node, so callers do not share one
        // instance.
        return RACPojo.getDefaultInstance(sid, node);
    }

    @Override
    public Optional<String> getSourceService() {
        throw new IllegalStateException();
    }

    @Override
    public String getTargetHome() {
        return targetHome;
    }

    @Override
    public String getTargetVersion() {
        throw new IllegalStateException();
    }

    @Override
    public String getTargetBase() {
        return targetBase;
    }

    @Override
    public String getTargetOrabaseHome() {
        throw new IllegalStateException();
    }

    @Override
    public String getTargetOracleBaseConfig() {
        throw new IllegalStateException();
    }

    @Override
    public String getTargetTnsAdminDir() {
        // Always N/A for the target, unlike the source TNS and LDAP admin directories, which are
        // read from the file.
        return NOT_DEFINED;
    }

    @Override
    public String getTargetLdapAdminDir() {
        return NOT_DEFINED;
    }

    @Override
    public boolean isTargetOHReadOnly() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isTargetBaseConfigShared() {
        throw new IllegalStateException();
    }

    @Override
    public UserAction getBeforeAction() {
        throw new IllegalStateException();
    }

    @Override
    public UserAction getAfterAction() {
        throw new IllegalStateException();
    }

    @Override
    public UserAction getRevertBeforeAction() {
        throw new IllegalStateException();
    }

    @Override
    public UserAction getRevertAfterAction() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isClassicPreupgrade() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isGlobalUpgradeXML() {
        throw new IllegalStateException();
    }

    @Override
    public List<String> getIgnoreErrorsAry() {
        throw new IllegalStateException();
    }

    @Override
    public List<ClonedDB> getClonedDBs() {
        throw new IllegalStateException();
    }

    @Override
    public Map<Container, ClonedDB> getCloneOptions() {
        throw new IllegalStateException();
    }

    @Override
    public String getTargetCdb() {
        // Returns N/A when no target CDB is set. Use getOptionalTargetCdb to test whether one is
        // present.
        return targetCdb;
    }

    @Override
    public boolean isTargetRemote() {
        throw new IllegalStateException();
    }

    @Override
    public String getRmanCatalogConnectString() {
        throw new IllegalStateException();
    }

    @Override
    public String getEmcliPath() {
        throw new IllegalStateException();
    }

    @Override
    public String getEmTargetName() {
        throw new IllegalStateException();
    }

    @Override
    public String getEmBlackoutSuffix() {
        throw new IllegalStateException();
    }

    @Override
    public Optional<String> getPrefix() {
        // The prefix is always present here, because every GearConfig is built for a named entry.
        return Optional.of(prefix);
    }

    @Override
    public boolean isSkipTdeKeyImport() {
        throw new IllegalStateException();
    }

    @Override
    public List<String> getRacHostNames() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isActiveDataGuard() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isWinHomeVirtualAccount() {
        throw new IllegalStateException();
    }

    @Override
    public Optional<String> getCreateListener() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isDownload() {
        // Always false, so nothing is downloaded on behalf of a GearConfig.
        return false;
    }

    @Override
    public String getParallelStatsDegree() {
        throw new IllegalStateException();
    }

    @Override
    public RacRollingOptions getRacRollingOption() {
        throw new IllegalStateException();
    }

    @Override
    public Optional<String> getDrainTimeOut() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isTerminateBlockingSessions() {
        throw new IllegalStateException();
    }

    @Override
    public String toString() {
        // For example, prefix upg1 with SID ORCL gives "upg1 (ORCL)", and an entry without a SID
        // gives "upg1 (N/A)".
        return prefix + " (" + sid + ")";
    }
}
