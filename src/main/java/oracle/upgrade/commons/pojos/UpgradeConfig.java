/*
 * Holds the settings of one database entry of the upgrade utility's config together with facts
 * found about the database, and answers the job's questions about them. The builder hands every
 * value to the package-private constructor, which stores most of them as they are, keeps a
 * separate snapshot of the container list and derives a per-SID log directory. Getters that return
 * Optional treat null and "N/A" alike as unset, while raw String getters pass "N/A" through.
 * Container lookups and PDB naming combine containerList, pdbOptionMap and the work option's
 * transition stage, so the name a PDB goes by depends on the stage asked about. Of this class's
 * own methods, only setCDBAfterPdbCreation, addPath and clearPathMap change state after
 * construction.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commons.pojo.Directory;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.utils.pojos.Instance;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.HcheckOption;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The configuration of one database entry of the upgrade utility's config file, with what was
 * found about the database while the config was processed. Made by {@link UpgradeConfigBuilder}.
 * <p>
 * Values the user did not set read "N/A". The config is saved with the settings, so a later run
 * resumes with it.
 */
public class UpgradeConfig implements CommonConfig, Serializable {

    /**
     * Fixed, so a saved config still deserializes after changes that serialization tolerates; a
     * computed value would change with any member edit.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The placeholder for unset values, which defined() maps, like null, to an empty Optional.
     */
    private static final String NOT_DEFINED = "N/A";
    /**
     * Left out of getPdbList, and matched by this stored name in getContainer(String, Enum) in
     * every stage.
     */
    private static final String CDB_ROOT = "CDB$ROOT";

    private final String prefix;
    private final String sid;
    private final String dbName;
    private final String dbUniqueName;
    private final String instanceName;
    private final String upgradeNode;

    private final String sourceHome;
    private final String sourceBase;
    private final String sourceOrabaseHome;
    private final String sourceOracleBaseConfig;
    private final String sourceTnsAdminDir;
    private final String sourceLdapAdminDir;
    private final boolean sourceOHReadOnly;
    private final boolean sourceBaseConfigShared;
    private final String sourceVersion;
    private final String sourceCompatible;
    private final RACPojo sourceCluster;
    private final String sourceService;
    private final String targetService;

    private final String targetHome;
    private final String targetBase;
    private final String targetOrabaseHome;
    private final String targetOracleBaseConfig;
    private final String targetTnsAdminDir;
    private final String targetLdapAdminDir;
    private final boolean targetOHReadOnly;
    private final boolean targetBaseConfigShared;
    private final String targetVersion;
    private final RACPojo targetCluster;
    private final String targetCdb;
    private final boolean targetRemote;
    private final String targetEdition;
    private final String dbLink4TargetCDBROOT;

    /**
     * Volatile because setCDBAfterPdbCreation flips it after construction; other threads reading
     * isCdb or isContainerRoot then see the new value without locking.
     */
    private volatile boolean cdb;
    private final DbEdition dbEdition;
    private final DatabaseRole dbRole;
    private final DbCpu cpu;
    private final WorkOption workOption;
    /**
     * Returned live by getContainerList, so it may change after construction; getPdbList,
     * getContainer and the stage lookups read it as it is at call time.
     */
    private final List<Container> containerList;
    private final List<Container> initialContainerList;
    /**
     * Keyed by source container, each value giving the name the PDB takes in the target CDB. It
     * decides which PDBs a plug operation handles and what PDBs are called after the transition
     * stage.
     */
    private final Map<Container, PDBOptions> pdbOptionMap;
    private final List<ClonedDB> clonedDBs;
    private final Map<Container, ClonedDB> cloneOptions;
    private final Multimap<String, PatchRecord> patches;

    private final boolean activeDataGuard;
    private final boolean sourceDataGuard;
    private final boolean targetOnDG;
    private final boolean brokerEnabled;
    private final List<String> standbyDbList;
    private final Set<String> standbyPdbSet;
    private final List<String> stopRedoApply;

    private final boolean restoration;
    private final boolean dropGRPAfterUpgrade;
    private final boolean raiseCompatible;
    private final boolean removeRac;
    private final boolean replay;
    private final boolean replayInConfigFile;
    private final boolean removeUnderscoreParameters;
    private final boolean exportRmanBackup;
    private final boolean patchingInUpgradeMode;
    private final boolean createOracleHome;
    private final boolean download;
    private final boolean skipTdeKeyImport;
    private final boolean deleteWinCredentialFile;
    private final boolean dropWinSrcSvc;
    private final boolean winHomeVirtualAccount;
    private final boolean terminateBlockingSessions;
    private final boolean classicPreupgrade;
    private final boolean globalUpgradeXML;

    private final String logDir;
    private final String traceDir;
    private final String customEnv;
    private final String startTime;
    private final String checkListFile;
    private final String localDelDuringUpgradePFile;
    private final String localAddDuringUpgradePFile;
    private final String localDelAfterUpgradePFile;
    private final String localAddAfterUpgradePFile;
    private final String globalDelDuringUpgradePFile;
    private final String globalAddDuringUpgradePFile;
    private final String globalDelAfterUpgradePFile;
    private final String globalAddAfterUpgradePFile;
    private final List<String> ignoreErrors;
    /**
     * Read by getTuneSetting, where a missing key means the setting is unset.
     */
    private final Map<TuneSetting, String> tuneSettings;
    private final HcheckOption hcheckOption;
    private final NetworkFileOption networkFileOption;
    /**
     * Read by isRunCheck; a check with no entry runs.
     */
    private final Map<Class<?>, Boolean> runCheckMap;
    /**
     * Directory to path string, filled by addPath and read by getPath; the reference is final but
     * the map itself changes.
     */
    private final Map<Directory, String> paths;
    private final String winCredential;
    private final String createListener;
    private final String emcliPath;
    private final String emTargetName;
    private final String emBlackoutSuffix;
    private final String rmanCatalogConnectString;
    private final String parallelStatsDegree;
    private final RacRollingOptions racRollingOption;
    private final String drainTimeOut;
    private final String catctlOptions;
    private final String folder;
    private final String patch;

    private final UserAction beforeAction;
    private final UserAction afterAction;
    private final UserAction revertBeforeAction;
    private final UserAction revertAfterAction;

    /**
     * Package-private, so configs come from the builder. builder.logDir and builder.containerList
     * must be non-null, or the endsWith call or the list copy throws NullPointerException.
     */
    UpgradeConfig(final UpgradeConfigBuilder builder) {
        prefix = builder.prefix;
        sid = builder.sid;
        dbName = builder.dbName;
        dbUniqueName = builder.dbUniqueName;
        instanceName = builder.instanceName;
        upgradeNode = builder.upgradeNode;

        sourceHome = builder.sourceHome;
        sourceBase = builder.sourceBase;
        sourceOrabaseHome = builder.sourceOrabaseHome;
        sourceOracleBaseConfig = builder.sourceOracleBaseConfig;
        sourceTnsAdminDir = builder.sourceTnsAdminDir;
        sourceLdapAdminDir = builder.sourceLdapAdminDir;
        sourceOHReadOnly = builder.sourceOHReadOnly;
        sourceBaseConfigShared = builder.sourceBaseConfigShared;
        sourceVersion = builder.sourceVersion;
        sourceCompatible = builder.sourceCompatible;
        sourceCluster = builder.sourceCluster;
        sourceService = builder.sourceService;
        targetService = builder.targetService;

        targetHome = builder.targetHome;
        targetBase = builder.targetBase;
        targetOrabaseHome = builder.targetOrabaseHome;
        targetOracleBaseConfig = builder.targetOracleBaseConfig;
        targetTnsAdminDir = builder.targetTnsAdminDir;
        targetLdapAdminDir = builder.targetLdapAdminDir;
        targetOHReadOnly = builder.targetOHReadOnly;
        targetBaseConfigShared = builder.targetBaseConfigShared;
        targetVersion = builder.targetVersion;
        targetCluster = builder.targetCluster;
        targetCdb = builder.targetCdb;
        targetRemote = builder.targetRemote;
        targetEdition = builder.targetEdition;
        dbLink4TargetCDBROOT = builder.dbLink4TargetCDBROOT;

        cdb = builder.cdb;
        dbEdition = builder.dbEdition;
        dbRole = builder.dbRole;
        cpu = builder.cpu;
        workOption = builder.workOption;
        // The same list object the builder holds, not a copy, so a change through either shows in
        // the other.
        containerList = builder.containerList;
        // kept apart, so the containers found at setup stay known when the list changes later
        initialContainerList = new ArrayList<>(builder.containerList);
        pdbOptionMap = builder.pdbOptionMap;
        clonedDBs = builder.clonedDBs;
        cloneOptions = builder.cloneOptions;
        patches = builder.patches;

        activeDataGuard = builder.activeDataGuard;
        sourceDataGuard = builder.sourceDataGuard;
        targetOnDG = builder.targetOnDG;
        brokerEnabled = builder.brokerEnabled;
        standbyDbList = builder.standbyDbList;
        standbyPdbSet = builder.standbyPdbSet;
        stopRedoApply = builder.stopRedoApply;

        restoration = builder.restoration;
        dropGRPAfterUpgrade = builder.dropGRPAfterUpgrade;
        raiseCompatible = builder.raiseCompatible;
        removeRac = builder.removeRac;
        replay = builder.replay;
        replayInConfigFile = builder.replayInConfigFile;
        removeUnderscoreParameters = builder.removeUnderscoreParameters;
        exportRmanBackup = builder.exportRmanBackup;
        patchingInUpgradeMode = builder.patchingInUpgradeMode;
        createOracleHome = builder.createOracleHome;
        download = builder.download;
        skipTdeKeyImport = builder.skipTdeKeyImport;
        deleteWinCredentialFile = builder.deleteWinCredentialFile;
        dropWinSrcSvc = builder.dropWinSrcSvc;
        winHomeVirtualAccount = builder.winHomeVirtualAccount;
        terminateBlockingSessions = builder.terminateBlockingSessions;
        classicPreupgrade = builder.classicPreupgrade;
        globalUpgradeXML = builder.globalUpgradeXML;

        // The job logs of the entry go one level below its log directory, named after the SID,
        // e.g. /logs/orcl for log_dir /logs and SID orcl.
        logDir = builder.logDir.endsWith(Constants.FILE_SEP) ? builder.logDir + sid : builder.logDir + Constants.FILE_SEP + sid;
        traceDir = builder.traceDir;
        customEnv = builder.customEnv;
        startTime = builder.startTime;
        checkListFile = builder.checkListFile;
        localDelDuringUpgradePFile = builder.localDelDuringUpgradePFile;
        localAddDuringUpgradePFile = builder.localAddDuringUpgradePFile;
        localDelAfterUpgradePFile = builder.localDelAfterUpgradePFile;
        localAddAfterUpgradePFile = builder.localAddAfterUpgradePFile;
        globalDelDuringUpgradePFile = builder.globalDelDuringUpgradePFile;
        globalAddDuringUpgradePFile = builder.globalAddDuringUpgradePFile;
        globalDelAfterUpgradePFile = builder.globalDelAfterUpgradePFile;
        globalAddAfterUpgradePFile = builder.globalAddAfterUpgradePFile;
        ignoreErrors = builder.ignoreErrors;
        tuneSettings = builder.tuneSettings;
        hcheckOption = builder.hcheckOption;
        networkFileOption = builder.networkFileOption;
        runCheckMap = builder.runCheckMap;
        paths = builder.paths;
        winCredential = builder.winCredential;
        createListener = builder.createListener;
        emcliPath = builder.emcliPath;
        emTargetName = builder.emTargetName;
        emBlackoutSuffix = builder.emBlackoutSuffix;
        rmanCatalogConnectString = builder.rmanCatalogConnectString;
        parallelStatsDegree = builder.parallelStatsDegree;
        racRollingOption = builder.racRollingOption;
        drainTimeOut = builder.drainTimeOut;
        catctlOptions = builder.catctlOptions;
        folder = builder.folder;
        patch = builder.patch;

        beforeAction = builder.beforeAction;
        afterAction = builder.afterAction;
        revertBeforeAction = builder.revertBeforeAction;
        revertAfterAction = builder.revertAfterAction;
    }

    /**
     * Any value other than null or "N/A" is kept, even a blank one; e.g. "N/A" gives empty and
     * "19.0.0" gives Optional.of("19.0.0").
     */
    private static Optional<String> defined(final String value) {
        return value == null || value.equals(NOT_DEFINED) ? Optional.empty() : Optional.of(value);
    }

    // DATABASE

    @Override
    public Optional<String> getPrefix() {
        // Only null counts as unset here; unlike the getters that use defined(), a prefix of "N/A"
        // comes back present.
        return Optional.ofNullable(prefix);
    }

    @Override
    public String getSid() {
        return sid;
    }

    /**
     * Same field as getSid, which is the interface method.
     */
    public String getSID() {
        return sid;
    }

    @Override
    public String getDbName() {
        return dbName;
    }

    @Override
    public String getDbUniqueName() {
        return dbUniqueName;
    }

    @Override
    public String getInstanceName() {
        return instanceName;
    }

    public String getUpgradeNode() {
        return upgradeNode;
    }

    @Override
    public String getNode() {
        // Same field as getUpgradeNode, returned for the interface method.
        return upgradeNode;
    }

    @Override
    public boolean isCdb() {
        return cdb;
    }

    /**
     * After a non-CDB was plugged into the target CDB as a PDB, the job goes on with a CDB.
     *
     * @param logger the job logger
     */
    public void setCDBAfterPdbCreation(final UpgLogger logger) {
        // From here on isCdb is true and isContainerRoot starts matching CDB$ROOT; nothing in this
        // class sets it back.
        cdb = true;
        // targetCdb is logged as stored, so it reads "N/A" when no target CDB was set.
        logger.info("The database " + dbName + " is now a PDB of the CDB " + targetCdb);
    }

    @Override
    public DbEdition getDbEdition() {
        return dbEdition;
    }

    @Override
    public DatabaseRole getDbRole() {
        return dbRole;
    }

    @Override
    public DbCpu getCpu() {
        return cpu;
    }

    public WorkOption getWorkOption() {
        return workOption;
    }

    @Override
    public CommonWorkOption getCommonWorkOption() {
        // Same object as getWorkOption, typed as the common interface.
        return workOption;
    }

    @Override
    public Multimap<String, PatchRecord> getPatches() {
        return patches;
    }

    // SOURCE

    @Override
    public String getSourceHome() {
        return sourceHome;
    }

    @Override
    public String getSourceBase() {
        return sourceBase;
    }

    @Override
    public String getSourceOrabaseHome() {
        return sourceOrabaseHome;
    }

    @Override
    public String getSourceOracleBaseConfig() {
        return sourceOracleBaseConfig;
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
        return sourceOHReadOnly;
    }

    @Override
    public boolean isSourceBaseConfigShared() {
        return sourceBaseConfigShared;
    }

    @Override
    public String getSourceVersion() {
        return sourceVersion;
    }

    @Override
    public String getSourceCompatible() {
        return sourceCompatible;
    }

    /**
     * @return the compatible parameter of the database
     */
    public String getCompatible() {
        // Same field as getSourceCompatible.
        return sourceCompatible;
    }

    @Override
    public RACPojo getSourceCluster() {
        return sourceCluster;
    }

    /**
     * @return the cluster details of the source database
     */
    public RACPojo getRACInfo() {
        // Same field as getSourceCluster.
        return sourceCluster;
    }

    @Override
    public Optional<String> getSourceService() {
        // Empty when the service is null or "N/A".
        return defined(sourceService);
    }

    public Optional<String> getTargetService() {
        return defined(targetService);
    }

    // TARGET

    @Override
    public String getTargetHome() {
        return targetHome;
    }

    @Override
    public String getTargetBase() {
        return targetBase;
    }

    @Override
    public String getTargetOrabaseHome() {
        return targetOrabaseHome;
    }

    @Override
    public String getTargetOracleBaseConfig() {
        return targetOracleBaseConfig;
    }

    @Override
    public String getTargetTnsAdminDir() {
        return targetTnsAdminDir;
    }

    @Override
    public String getTargetLdapAdminDir() {
        return targetLdapAdminDir;
    }

    @Override
    public boolean isTargetOHReadOnly() {
        return targetOHReadOnly;
    }

    @Override
    public boolean isTargetBaseConfigShared() {
        return targetBaseConfigShared;
    }

    @Override
    public String getTargetVersion() {
        return targetVersion;
    }

    public RACPojo getTargetCluster() {
        return targetCluster;
    }

    /**
     * @return the SID of the CDB the database is plugged into, "N/A" when none
     */
    @Override
    public String getTargetCdb() {
        return targetCdb;
    }

    @Override
    public Optional<String> getOptionalTargetCdb() {
        // Empty when targetCdb is null or "N/A"; otherwise the same string getTargetCdb returns.
        return defined(targetCdb);
    }

    @Override
    public boolean isTargetRemote() {
        return targetRemote;
    }

    public String getTargetEdition() {
        return targetEdition;
    }

    /**
     * @return the database link from the target CDB root to the source, "N/A" when none
     */
    public String getDBLink4TargetCDBROOT() {
        return dbLink4TargetCDBROOT;
    }

    /**
     * @return whether the database goes to a release update of its own release rather than to a
     *         new release: source and target versions have the same first number
     */
    public boolean isRunRu() {
        final Optional<String> source = defined(sourceVersion);
        final Optional<String> target = defined(targetVersion);
        return source.isPresent() && target.isPresent()
                && source.get().split("\\.")[0].equals(target.get().split("\\.")[0]);
    }

    @Override
    public boolean isPatch() {
        // Same answer as isRunRu.
        return isRunRu();
    }

    /**
     * @return whether a release update is applied with the database open normally
     */
    @Override
    public boolean isPatchingInNormalMode() {
        // False whenever the versions differ in their first number, whatever patchingInUpgradeMode
        // says.
        return isRunRu() && !patchingInUpgradeMode;
    }

    public boolean isPatchingInUpgradeMode() {
        // The raw flag; unlike isPatchingInNormalMode it does not look at the versions.
        return patchingInUpgradeMode;
    }

    /**
     * @return the compatible value the target release uses by default
     */
    public String getRaiseCompatibleVersion() {
        // Passes targetVersion as stored, without the defined() check.
        return UpgradeUtilities.getDefaultCompatible(targetVersion);
    }

    // CONTAINERS

    @Override
    public List<Container> getContainerList() {
        // Returns the live list, not a copy, so changes by callers alter this config.
        return containerList;
    }

    /**
     * The PDBs: the containers without CDB$ROOT; for a plug operation whose options name them, those
     * it moves (a non-CDB that becomes a PDB: the container of the database itself).
     */
    @Override
    public List<Container> getPdbList() {
        // A container is kept when it is not CDB$ROOT and one of these holds: there is no work
        // option, the operation is not a plug, it is an unplug-relocate, or pdbOptionMap has an
        // entry for it. E.g. in a plug with options only for PDB1, containers CDB$ROOT, PDB1 and
        // PDB2 give [PDB1], and outside a plug they give [PDB1, PDB2]. The order of containerList
        // is kept.
        return containerList.stream()
                .filter(c -> !c.getName().equals(CDB_ROOT))
                .filter(c -> workOption == null || !workOption.isPlugOperation() || workOption.isUnplugRelocate()
                        || pdbOptionMap.containsKey(c))
                .collect(Collectors.toList());
    }

    @Override
    public boolean isIncludeCDBRoot() {
        // Exact, case-sensitive name match on the live list, unlike the case-insensitive lookups
        // below.
        return containerList.stream().anyMatch(c -> c.getName().equals(CDB_ROOT));
    }

    @Override
    public boolean isIncludePDBSeed() {
        // Goes through getPdbList, so in a plug operation the seed only counts when pdbOptionMap
        // has an entry for it; the match is case-sensitive.
        return getPdbList().stream().anyMatch(c -> c.getName().equals("PDB$SEED"));
    }

    /**
     * @return the container of that name, or the one that goes by that name in the target CDB
     */
    @Override
    public Optional<Container> getContainer(final String conName) {
        // First a case-insensitive match on current names in containerList; only when that finds
        // nothing, a case-insensitive match on target names in pdbOptionMap, giving back the
        // source container. With an entry PDB1→SALES, asking for "sales" finds PDB1 when no
        // container is named SALES. With several matches findAny may return any of them, and a
        // null name finds nothing in either search.
        return find(containerList, conName).or(() -> pdbOptionMap.entrySet().stream()
                .filter(e -> e.getValue().getTargetName().equalsIgnoreCase(conName)).map(Map.Entry::getKey).findAny());
    }

    /**
     * @return the container as found when the config was made
     */
    @Override
    public Optional<Container> getInitialContainer(final String conName) {
        // Searches the snapshot made at construction, so later changes to containerList do not
        // affect the answer.
        return find(initialContainerList, conName);
    }

    /**
     * @param conName the name of a container in the given stage, any case
     * @param stage the stage
     * @return the container of that name in the stage; CDB$ROOT keeps its name
     */
    public Optional<Container> getContainer(final String conName, final Enum<?> stage) {
        // A null name matches nothing.
        if (conName == null) {
            return Optional.empty();
        }
        // The stage decides whether each PDB is matched by its current or its target name.
        final Function<Container, String> name = getPdbNameFunction(stage);
        // CDB$ROOT is matched by its stored name, other containers by their name in the stage,
        // ignoring case. E.g. after the transition with PDB1→SALES, "sales" finds PDB1 while
        // "PDB1" finds nothing.
        return containerList.stream()
                .filter(c -> (c.getName().equals(CDB_ROOT) ? c.getName() : name.apply(c)).equalsIgnoreCase(conName))
                .findAny();
    }

    /**
     * Shared by the current and the initial lookups: a null name gives empty, otherwise any
     * case-insensitive match.
     */
    private static Optional<Container> find(final List<Container> list, final String conName) {
        if (conName == null) {
            return Optional.empty();
        }
        return list.stream().filter(c -> c.getName().equalsIgnoreCase(conName)).findAny();
    }

    @Override
    public boolean isContainerRoot(final String conName) {
        // False for a non-CDB until setCDBAfterPdbCreation runs; the name match ignores case, and
        // a null name gives false.
        return cdb && CDB_ROOT.equalsIgnoreCase(conName);
    }

    /**
     * From the stage after the one where the database moves into its target CDB, the PDBs go by
     * the name they get there.
     */
    @Override
    public Function<Container, String> getPdbNameFunction(final Enum<?> stage) {
        // No work option, or one without a transition stage, means PDBs keep their current names
        // in every stage.
        final Optional<Stage> transition = workOption == null ? Optional.empty() : workOption.getTransitionStage();
        // Only stages of the Stage enum strictly after the transition switch to target names; the
        // transition stage itself and any other enum type get current names. E.g. with the
        // transition at ordinal 5, ordinal 6 uses target names and 5 does not.
        if (transition.isPresent() && stage instanceof Stage && stage.ordinal() > transition.get().ordinal()) {
            return c -> {
                // Containers without an entry keep their current name.
                final PDBOptions options = pdbOptionMap.get(c);
                return options == null ? c.getName() : options.getTargetName();
            };
        }
        return Container::getName;
    }

    @Override
    public List<String> getPdbNamesList(final Enum<?> stage) {
        // Same containers as getPdbList, each mapped to its name for the stage.
        return getPdbList().stream().map(getPdbNameFunction(stage)).collect(Collectors.toList());
    }

    /**
     * @param withOtherNames whether the names the PDBs have in the source and in the target are
     *            listed too, for those whose name changes (the stage where they move knows both)
     * @return the names of the PDBs in the given stage
     */
    public List<String> getPdbNamesList(final Enum<?> stage, final boolean withOtherNames) {
        // A fresh list, so the extra names can be appended without changing anything shared.
        final List<String> names = new ArrayList<>(getPdbNamesList(stage));
        if (withOtherNames) {
            // For each PDB, its current name and its target name (the current name again when it
            // has no options) are appended unless already present. E.g. with PDB1→SALES, before
            // the transition [PDB1] becomes [PDB1, SALES], and after it [SALES] becomes [SALES,
            // PDB1].
            getPdbList().stream().flatMap(c -> Stream.of(c.getName(), pdbOptionMap.containsKey(c) ? pdbOptionMap.get(c).getTargetName() : c.getName()))
                    .filter(n -> !names.contains(n)).distinct().forEach(names::add);
        }
        return names;
    }

    public Map<Container, PDBOptions> getPdbOptionMap() {
        return pdbOptionMap;
    }

    /**
     * @throws IllegalArgumentException naming the container when it has no options
     */
    public PDBOptions getPdbOptions(final Container container) {
        // For callers that need the options to exist; a missing entry throws rather than giving
        // null as getPdbOptionMap().get does.
        final PDBOptions options = pdbOptionMap.get(container);
        if (options == null) {
            throw new IllegalArgumentException(container.getName());
        }
        return options;
    }

    @Override
    public List<ClonedDB> getClonedDBs() {
        return clonedDBs;
    }

    @Override
    public Map<Container, ClonedDB> getCloneOptions() {
        return cloneOptions;
    }

    public Optional<ClonedDB> getClonedDB(final Container container) {
        // Empty when the container has no clone entry.
        return Optional.ofNullable(cloneOptions.get(container));
    }

    // DATA GUARD

    @Override
    public boolean isActiveDataGuard() {
        return activeDataGuard;
    }

    public boolean isSourceDataGuard() {
        return sourceDataGuard;
    }

    public boolean isTargetOnDG() {
        return targetOnDG;
    }

    public boolean isBrokerEnabled() {
        return brokerEnabled;
    }

    public List<String> getStandbyDbList() {
        return standbyDbList;
    }

    public Set<String> getStandbyPdbSet() {
        return standbyPdbSet;
    }

    /**
     * @return the unique names of the standbys whose redo apply is stopped during the upgrade
     */
    public List<String> getStopRedoApply() {
        return stopRedoApply;
    }

    // OPTIONS

    @Override
    public boolean isRestoration() {
        return restoration;
    }

    public boolean isDropGRPAfterUpgrade() {
        return dropGRPAfterUpgrade;
    }

    @Override
    public boolean isDropGrp() {
        // Same flag as isDropGRPAfterUpgrade.
        return dropGRPAfterUpgrade;
    }

    public boolean isRaiseCompatible() {
        return raiseCompatible;
    }

    public boolean isRemoveRac() {
        return removeRac;
    }

    /**
     * @return whether the upgrade runs by replaying the dictionary changes
     */
    public boolean isReplay() {
        return replay;
    }

    /**
     * @return whether the config file asks for a replay upgrade
     */
    public boolean isReplayInConfigFile() {
        return replayInConfigFile;
    }

    public boolean isRemoveUnderscoreParameters() {
        return removeUnderscoreParameters;
    }

    public boolean isExportRmanBackup() {
        return exportRmanBackup;
    }

    public boolean isCreateOracleHome() {
        return createOracleHome;
    }

    @Override
    public boolean isDownload() {
        return download;
    }

    public String getFolder() {
        return folder;
    }

    public String getPatch() {
        return patch;
    }

    @Override
    public boolean isSkipTdeKeyImport() {
        return skipTdeKeyImport;
    }

    @Override
    public boolean isClassicPreupgrade() {
        return classicPreupgrade;
    }

    @Override
    public boolean isGlobalUpgradeXML() {
        return globalUpgradeXML;
    }

    @Override
    public boolean isRunCheck(final Class<?> check) {
        // only an explicit false turns a check off
        return runCheckMap.getOrDefault(check, true);
    }

    @Override
    public Optional<String> getTuneSetting(final TuneSetting tuneSetting) {
        // Empty when the setting has no entry or maps to null.
        return Optional.ofNullable(tuneSettings.get(tuneSetting));
    }

    @Override
    public Optional<HcheckOption> getHcheckOption() {
        // A null option gives empty.
        return Optional.ofNullable(hcheckOption);
    }

    public NetworkFileOption getNetworkFileOption() {
        return networkFileOption;
    }

    @Override
    public List<String> getIgnoreErrorsAry() {
        return ignoreErrors;
    }

    @Override
    public String getParallelStatsDegree() {
        return parallelStatsDegree;
    }

    @Override
    public RacRollingOptions getRacRollingOption() {
        return racRollingOption;
    }

    /**
     * @return the host names of the nodes of the source cluster
     */
    @Override
    public List<String> getRacHostNames() {
        // A null cluster gives an empty list; otherwise one host name per node, with duplicates
        // kept.
        return sourceCluster == null ? Collections.emptyList()
                : sourceCluster.getNodes().stream().map(Instance::getHostName).collect(Collectors.toList());
    }

    @Override
    public Optional<String> getDrainTimeOut() {
        // Empty when the value is null or "N/A"; the same holds for the other getters below that
        // go through defined().
        return defined(drainTimeOut);
    }

    /**
     * @return the options of the catalog upgrade driver (catctl_options)
     */
    public Optional<String> getCatctlOptions() {
        return defined(catctlOptions);
    }

    @Override
    public boolean isTerminateBlockingSessions() {
        return terminateBlockingSessions;
    }

    @Override
    public Optional<String> getCreateListener() {
        return defined(createListener);
    }

    @Override
    public String getRmanCatalogConnectString() {
        return rmanCatalogConnectString;
    }

    @Override
    public String getEmcliPath() {
        return emcliPath;
    }

    @Override
    public String getEmTargetName() {
        return emTargetName;
    }

    @Override
    public String getEmBlackoutSuffix() {
        return emBlackoutSuffix;
    }

    @Override
    public String getWinCredential() {
        return winCredential;
    }

    @Override
    public boolean isDeleteWinCredentialFile() {
        return deleteWinCredentialFile;
    }

    /**
     * @return whether the Windows service of the source database is dropped (drop_win_src_service)
     */
    public boolean isDropWinSrcSvc() {
        return dropWinSrcSvc;
    }

    @Override
    public boolean isWinHomeVirtualAccount() {
        return winHomeVirtualAccount;
    }

    // FILES

    @Override
    public String getLogDir() {
        // Already ends in the SID, as the constructor builds it, so it is the per-SID directory
        // rather than the log_dir the user gave.
        return logDir;
    }

    @Override
    public String getTraceDir() {
        return traceDir;
    }

    @Override
    public String getCustomEnv() {
        return customEnv;
    }

    @Override
    public String getStartTime() {
        return startTime;
    }

    @Override
    public String getCheckListFile() {
        return checkListFile;
    }

    public String getLocalDelDuringUpgradePFile() {
        return localDelDuringUpgradePFile;
    }

    public String getLocalAddDuringUpgradePFile() {
        return localAddDuringUpgradePFile;
    }

    public String getLocalDelAfterUpgradePFile() {
        return localDelAfterUpgradePFile;
    }

    public String getLocalAddAfterUpgradePFile() {
        return localAddAfterUpgradePFile;
    }

    public String getGlobalDelDuringUpgradePFile() {
        return globalDelDuringUpgradePFile;
    }

    public String getGlobalAddDuringUpgradePFile() {
        return globalAddDuringUpgradePFile;
    }

    public String getGlobalDelAfterUpgradePFile() {
        return globalDelAfterUpgradePFile;
    }

    public String getGlobalAddAfterUpgradePFile() {
        return globalAddAfterUpgradePFile;
    }

    @Override
    public UserAction getBeforeAction() {
        return beforeAction;
    }

    @Override
    public UserAction getAfterAction() {
        return afterAction;
    }

    @Override
    public UserAction getRevertBeforeAction() {
        return revertBeforeAction;
    }

    @Override
    public UserAction getRevertAfterAction() {
        return revertAfterAction;
    }

    // JOB DIRECTORIES

    /**
     * Records the path of a job directory; a directory is recorded once until the map is cleared.
     *
     * @throws IllegalArgumentException naming the directory when it was recorded already
     */
    @Override
    public void addPath(final Directory dir, final Path path) {
        // On a clash putIfAbsent returns the earlier value, so the first path stays in the map.
        // The path is stored as a string because a Path object is not Serializable, while this map
        // is part of the serialized config.
        if (paths.putIfAbsent(dir, path.toString()) != null) {
            throw new IllegalArgumentException(dir.name());
        }
    }

    /**
     * Records the path of a job directory, by the name of the directory.
     */
    public void addPath(final String dirName, final String path) {
        // Paths.get throws InvalidPathException for a string the file system rejects.
        addPath(new Directory(dirName), Paths.get(path));
    }

    /**
     * @throws IllegalArgumentException naming the directory when it was not recorded
     */
    @Override
    public Path getPath(final Directory dir) {
        // A directory must be added before it is read; a missing entry throws instead of giving
        // null.
        final String path = paths.get(dir);
        if (path == null) {
            throw new IllegalArgumentException(dir.name());
        }
        return Paths.get(path);
    }

    public Path path(final Directory dir) {
        // Same as getPath.
        return getPath(dir);
    }

    /**
     * @param dirName the name of the directory
     * @return the path of the job directory
     */
    public String path(final String dirName) {
        // Throws like getPath when the directory was never added.
        return getPath(new Directory(dirName)).toString();
    }

    @Override
    public Map<Directory, String> getPathMap() {
        // The live map, so changes through it affect addPath and getPath.
        return paths;
    }

    @Override
    public void clearPathMap() {
        // Every directory can be added again afterwards, and getPath throws for any of them until
        // then.
        paths.clear();
    }

    /**
     * Lists the fields by name; static fields are left out.
     */
    @Override
    public String toString() {
        // Reflection reads every instance field, private ones too, because the code runs inside
        // the declaring class.
        final Field[] fields = UpgradeConfig.class.getDeclaredFields();
        // Sorting by name gives a stable order, since getDeclaredFields returns fields in no
        // particular order.
        Arrays.sort(fields, Comparator.comparing(Field::getName));
        final StringBuilder sb = new StringBuilder();
        for (final Field f : fields) {
            // Skips serialVersionUID, NOT_DEFINED and CDB_ROOT.
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                // Each line reads as "sid: [orcl] " and then the platform newline; values print
                // through their own toString, and null prints as null.
                sb.append(f.getName()).append(": [").append(f.get(this)).append("] ").append(Constants.NEW_LINE);
            } catch (final IllegalAccessException ignore) {
                // fields of this class are accessible here
            }
        }
        // trim drops the newline after the last field.
        return sb.toString().trim();
    }
}
