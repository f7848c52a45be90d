/*
 * Holds the settings for one database patching run and serves them through the CommonConfig
 * interface. The constructor copies every value out of a PatchConfigBuilder. It keeps the
 * builder's own collection instances rather than copies, and turns the folder and log directory
 * into strings. Most getters return a field as is. Some work out a value: the target home and
 * target version come from PatchUtilities, the PDB and remote node lists are filtered, and the
 * before and after user actions are chosen by the deploy mode that PatchSettings reports when they
 * are called. The patch apply map and the directory path map can still change after construction,
 * through the remove, add and clear methods.
 */
package oracle.patch.config;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.commons.aru.metadata.AruPlatform;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commons.pojo.Directory;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.patch.config.platform.AruPlatformDetails;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.DbAvailability;
import oracle.patch.pojo.GoldImage;
import oracle.patch.pojo.PatchApply;
import oracle.patch.pojo.PatchMethod;
import oracle.patch.pojo.binaryoption.OracleHomeBinaryOptions;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.HcheckOption;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.commons.pojos.TuneSetting;

/**
 * Every field is final, but the maps and lists behind them are not made read only, so callers can
 * change the shared patch apply map and path map. Many interface methods here return fixed values,
 * such as empty, false or "N/A", rather than reading a field.
 */
public class PatchConfig implements CommonConfig, Serializable {

    /**
     * Static, so it is not written out with a serialized instance; it supplies the localized
     * messages thrown by getPath and addPath.
     */
    private static final Language lang = Language.getInstance();
    
    /**
     * Maps a patch category to its bug numbers. The remove methods change it in place, and
     * isUseBaseImage and getPatchApplySet depend only on which keys are present.
     */
    private final Map<PatchApply, List<Integer>> patchApplyMap;
    private final DbAvailability dbAvailability;
    private final PatchMethod patchMethod;
    private final GoldImage downloadGoldImage;
    private final GoldImage useGoldImage;
    /**
     * Kept as a String; getFolder builds a new Path from it on every call.
     */
    private final String folder;
    private final boolean download;
    private final AruPlatformDetails aruPlatformDetails;
    private final List<Integer> ignoredConflicts;
    private final String proxyServer;
    private final String sshServer;
    private final String oPatchVersion;

    /**
     * May be null; getTargetHomeSettings and everything that goes through it (isTargetDbRac,
     * getRacHostNames, getRemoteNodes) then throw NullPointerException.
     */
    private final InstallSettings targetHomeSettings;

    private final String sid;
    private final String dbName;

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
    private final OracleHomeBinaryOptions sourceBinaryOptions;
    private final String instanceName;

    private final boolean isSourceDbRac;

    private final String gridHome;

    private final String targetHome;
    private final String targetBase;
    private final String targetOrabaseHome;
    private final String targetOracleBaseConfig;
    private final String targetTnsAdminDir;
    private final String targetLdapAdminDir;
    private final boolean targetOHReadOnly;
    private final boolean targetBaseConfigShared;
    private final DbEdition dbEdition;
    private final DbCpu cpuCount;
    private final DatabaseRole dbRole;
    private final CommonWorkOption commonWorkOption;
    private final RacRollingOptions racRollingOption;
    private final boolean includeCreateTargetHome;
    private final boolean cdb;
    private final boolean patchJSON;
    private final boolean restoration;
    private final boolean dropGRPAfterPatching;
    private final boolean configProcessing;
    private final boolean isDeleteWinCredentialFile;
    private final boolean terminateBlockingSessions;

    /**
     * These four maps are keyed by deploy mode. The matching getters look up the mode
     * PatchSettings holds at call time, so the result can change if that mode changes.
     */
    private final Map<DeployMode, UserAction> beforeAction;
    private final Map<DeployMode, UserAction> afterAction;
    private final Map<DeployMode, UserAction> revertBeforeAction;
    private final Map<DeployMode, UserAction> revertAfterAction;

    private final List<Container> containerList;
    private final Map<Directory, String> paths;
    /**
     * A check class that is missing from this map counts as enabled; see isRunCheck.
     */
    private final Map<Class<?>, Boolean> runCheckMap;
    private final Map<String, String> datapatchOptionsMap;
    private final Multimap<String, PatchRecord> patches;

    private final String logDir;
    private final String traceDir;
    private final String customEnv;
    private final String startTime;
    private final String patchNode;
    private final String checkListFile;
    private final String rmanCatalogConnectString;
    private final String prefix;
    private final String emcliPath;
    private final String emTargetName;
    private final String emBlackoutSuffix;
    private final String winCredential;
    private final String localNode;
    private final String createListener;
    private final String oraLpEnable;
    private final Integer parallelStatsDegree;
    private final String drainTimeOut;
     
    /**
     * builder.folder, builder.logDir and builder.sid must be non-null, or construction fails with
     * NullPointerException. The collection fields take the builder's instances directly, so later
     * changes through this object are also seen through the builder.
     */
    public PatchConfig(PatchConfigBuilder builder) {
        prefix = builder.prefix;
        folder = builder.folder.toString();
        ignoredConflicts = builder.ignoredConflicts;
        patchApplyMap = builder.patchApplyMap;
        dbAvailability = builder.dbAvailability;
        patchMethod = builder.patchMethod;
        downloadGoldImage = builder.downloadGoldImage;
        useGoldImage = builder.useGoldImage;
        download = builder.download;
        aruPlatformDetails = builder.aruPlatformDetails;
        proxyServer = builder.proxyServer;
        sshServer = builder.sshServer;
        oPatchVersion = builder.oPatchVersion;

        sid = builder.sid;
        dbName = builder.dbName;

        sourceHome = builder.sourceHome;
        sourceBase = builder.sourceBase;
        sourceOrabaseHome = builder.sourceOrabaseHome;
        sourceOracleBaseConfig = builder.sourceOracleBaseConfig;
        sourceTnsAdminDir = builder.sourceTnsAdminDir;
        sourceLdapAdminDir = builder.sourceLdapAdminDir;
        sourceOHReadOnly = builder.sourceOHReadOnly;
        sourceBaseConfigShared = builder.sourceBasedConfigShared;
        sourceVersion = builder.sourceVersion;
        sourceCompatible = builder.sourceCompatible;
        sourceCluster = builder.sourceCluster;
        sourceBinaryOptions = builder.sourceBinaryOptions;
        instanceName = builder.instanceName;

        targetHome = builder.targetHome;
        targetBase = builder.targetBase;
        targetOrabaseHome = builder.targetOrabaseHome;
        targetOracleBaseConfig = builder.targetOracleBaseConfig;
        targetTnsAdminDir = builder.targetTnsAdminDir;
        targetLdapAdminDir = builder.targetLdapAdminDir;
        targetOHReadOnly = builder.targetOHReadOnly;
        targetBaseConfigShared = builder.targetBaseConfigShared;
        dbEdition = builder.dbEdition;
        cpuCount = builder.cpuCount;
        dbRole = builder.dbRole;
        commonWorkOption = builder.commonWorkOption;
        includeCreateTargetHome = builder.includeCreateTargetHome;
        cdb = builder.cdb;
        patchJSON = builder.patchJSON;
        restoration = builder.restoration;
        dropGRPAfterPatching = builder.dropGRPAfterPatching;


        rmanCatalogConnectString = builder.rmanCatalogConnectString;
        emcliPath = builder.emcliPath;
        emTargetName = builder.emTargetName;
        emBlackoutSuffix = builder.emBlackoutSuffix;

        configProcessing = builder.configProcessing;

        beforeAction = builder.beforeAction;
        afterAction = builder.afterAction;
        revertBeforeAction = builder.revertBeforeAction;
        revertAfterAction = builder.revertAfterAction;

        containerList = builder.containerList;
        paths = builder.paths;
        runCheckMap = builder.runCheckMap;

        datapatchOptionsMap = builder.datapatchOptionsMap;
        patches = builder.patches;
        // The SID is appended as a subdirectory, so a logDir of "/logs" and a SID of "DB1" give
        // "/logs" + FILE_SEP + "DB1". String.concat throws NullPointerException when the SID is
        // null.
        logDir = builder.logDir.concat(Constants.FILE_SEP).concat(sid);
        traceDir = builder.traceDir;
        customEnv = builder.customEnv;
        startTime = builder.startTime;
        patchNode = builder.patchNode;
        checkListFile = builder.checkListFile;
        winCredential = builder.winCredential;
        isDeleteWinCredentialFile = builder.isDeleteWinCredentialFile;
        targetHomeSettings = builder.targetHomeSettings;
        // Read through the builder's method rather than a builder field like the other values.
        isSourceDbRac = builder.isSourceDbRac();
        gridHome = builder.gridHome;
        localNode = builder.localNode;
        createListener = builder.createListener;
        oraLpEnable = builder.oraLpEnable;
        parallelStatsDegree = builder.parallelStatsDegree;
        racRollingOption = builder.racRollingOption;
        drainTimeOut = builder.drainTimeOut;
        terminateBlockingSessions = builder.terminateBlockingSessions;
    }

    public InstallSettings getTargetHomeSettings() {
        // Fails fast with NullPointerException when the builder supplied no target home settings.
        return Objects.requireNonNull(targetHomeSettings);
    }

    // PATCHING Details

    public Set<PatchApply> getPatchApplySet() {
        // Returns the map's live key view, so removing a key through it also removes that category
        // from this config.
        return patchApplyMap.keySet();
    }

    public void removeFromPatchApplyList(PatchApply patchApply) {
        patchApplyMap.remove(patchApply);
    }

    public List<Integer> getPatchApplyBugNumbers() {
        // When no PATCH_NUMBER entry exists, this returns an immutable empty list, so callers must
        // not add to the result.
        return patchApplyMap.getOrDefault(PatchApply.PATCH_NUMBER, Collections.emptyList());
    }

    public void removePatchApplyBugNumbers(Set<Integer> patchesToRemove) {
        // Removes the given numbers from the stored list, which must be mutable. Example: [111,
        // 222] minus {222} leaves [111]. Minus {111, 222} leaves an empty list, and the lambda
        // then returns null, so computeIfPresent drops the PATCH_NUMBER key entirely. Nothing
        // happens when the key is absent.
        patchApplyMap.computeIfPresent(PatchApply.PATCH_NUMBER, (k, list) -> {
            list.removeAll(patchesToRemove);
            return list.isEmpty() ? null : list;
        });
    }

    public Optional<String> getRUVersion() {
        // The RU, OJVM and OCW getters all delegate to the same helper and differ only in the
        // category key they pass.
        return PatchUtilities.extractDotVersionString(patchApplyMap, PatchApply.RU);
    }

    public Optional<String> getOJVMVersion() {
        return PatchUtilities.extractDotVersionString(patchApplyMap, PatchApply.OJVM);
    }

    public Optional<String> getOCWVersion() {
        return PatchUtilities.extractDotVersionString(patchApplyMap, PatchApply.OCW);
    }

    public DbAvailability getDbAvailability() {
        return this.dbAvailability;
    }

    public PatchMethod getPatchMethod() {
        return this.patchMethod;
    }

    public GoldImage getDownloadGoldImage() {
        return this.downloadGoldImage;
    }

    public GoldImage getUseGoldImage() {
        return this.useGoldImage;
    }

    public Path getFolder() {
        return Paths.get(this.folder);
    }

    @Override
    public boolean isDownload() {
        return this.download;
    }

    public AruPlatformDetails getAruPlatformDetails() {
        return aruPlatformDetails;
    }

    public AruPlatform getAruPlatform() {
        // Throws NullPointerException when no platform details were configured.
        return aruPlatformDetails.getAruPlatform();
    }

    public List<Integer> getIgnoredConflicts() {
        return ignoredConflicts;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public String getSshServer() {
        return sshServer;
    }

    // DATABASE Details

    @Override
    public String getSid() {
        return sid;
    }

    @Override
    public String getDbName() {
        return this.dbName;
    }

    @Override
    public String getDbUniqueName() {
        // No separate unique name is kept, so this is always the same value as getDbName.
        return this.getDbName();
    }

    @Override
    public String getInstanceName() {
        return instanceName;
    }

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
        return this.sourceVersion;
    }

    @Override
    public Optional<String> getSourceService() {
        return Optional.empty();
    }

    @Override
    public String getTargetVersion() {
        // Passes the whole config to the helper. When the helper yields no version, the target
        // version falls back to the source version, so it is non-null whenever sourceVersion is.
        return PatchUtilities.getTargetVersion(this).orElse(getSourceVersion());
    }

    @Override
    public String getSourceCompatible() {
        return this.sourceCompatible;
    }

    @Override
    public RACPojo getSourceCluster() {
        return sourceCluster;
    }

    public boolean isSourceRacDB() {
        return isSourceDbRac;
    }

    public boolean isTargetDbRac() {
        // Delegates to the target home settings and throws if they are absent.
        return getTargetHomeSettings().isTargetDbRac();
    }

    public String getGridHomePath() {
        return gridHome;
    }

    public OracleHomeBinaryOptions getSourceBinaryOptions() {
        return sourceBinaryOptions;
    }

    @Override
    public String getTargetHome() {
        // The raw configured home is passed to the helper, and any derived home it returns takes
        // priority; otherwise the configured value is returned unchanged.
        return PatchUtilities.getDerivedTargetHome(this, targetHome).orElse(targetHome);
    }

    @Override
    public String getTargetBase() {
        return this.targetBase;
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
    public DbEdition getDbEdition() {
        return dbEdition;
    }

    @Override
    public DatabaseRole getDbRole() {
        return dbRole;
    }

    @Override
    public CommonWorkOption getCommonWorkOption() {
        return this.commonWorkOption;
    }

    @Override
    public RacRollingOptions getRacRollingOption() {
        return racRollingOption;
    }

    public boolean isIncludeCreateTargetHome() {
        return this.includeCreateTargetHome;
    }

    @Override
    public boolean isCdb() {
        return this.cdb;
    }

    public boolean isPatchJSON() {
        return this.patchJSON;
    }

    @Override
    public boolean isRestoration() {
        return this.restoration;
    }

    @Override
    public DbCpu getCpu() {
        return cpuCount;
    }

    public boolean isDropGRPAfterPatching() {
        return dropGRPAfterPatching;
    }

    @Override
    public boolean isDropGrp() {
        // Interface alias for the GRP-drop flag stored from the builder.
        return isDropGRPAfterPatching();
    }

    public boolean isConfigProcessing() {
        return configProcessing;
    }

    @Override
    public UserAction getBeforeAction() {
        // Throws NullPointerException when no action is registered for the current deploy mode;
        // the three getters below follow the same rule.
        return Objects.requireNonNull(beforeAction.get(PatchSettings.getInstance().getDepMode()));
    }

    @Override
    public UserAction getAfterAction() {
        return Objects.requireNonNull(afterAction.get(PatchSettings.getInstance().getDepMode()));
    }

    @Override
    public UserAction getRevertBeforeAction() {
        return Objects.requireNonNull(revertBeforeAction.get(PatchSettings.getInstance().getDepMode()));
    }

    @Override
    public UserAction getRevertAfterAction() {
        return Objects.requireNonNull(revertAfterAction.get(PatchSettings.getInstance().getDepMode()));
    }

    @Override
    public List<Container> getContainerList() {
        return containerList;
    }

    @Override
    public List<Container> getPdbList() {
        // Drops CDB$ROOT, matched by exact case. In a non-CDB it also drops any container named
        // like the SID, ignoring case. Example: a CDB with [CDB$ROOT, PDB$SEED, PDB1] gives
        // [PDB$SEED, PDB1]; a non-CDB with SID "orcl" and container ["ORCL"] gives an empty list.
        return getContainerList().stream()
                .filter(container -> !container.getName().equals("CDB$ROOT"))
                .filter(container -> isCdb() || !container.getName().equalsIgnoreCase(sid))
                .collect(Collectors.toList());
    }

    @Override
    public boolean isIncludeCDBRoot() {
        // Both this check and the PDB$SEED check below match the name by exact case, unlike
        // getContainer, which ignores case.
        return containerList.stream().map(Container::getName).anyMatch(pdb -> pdb.equals("CDB$ROOT"));
    }

    @Override
    public boolean isIncludePDBSeed() {
        return containerList.stream().map(Container::getName).anyMatch(pdb -> pdb.equals("PDB$SEED"));
    }

    @Override
    public Optional<String> getOptionalTargetCdb() {
        return Optional.empty();
    }

    @Override
    public Optional<Container> getContainer(String conName) {
        // A null name short-circuits before the stream, so the equalsIgnoreCase comparison below
        // never receives null.
        if (conName == null) {
            return Optional.empty();
        }

        // Names are compared ignoring case. If several containers match, findAny may return any
        // one of them.
        Optional<Container> container = containerList.stream()
                .filter(c -> c.getName().equalsIgnoreCase(conName))
                .findAny();

        if (container.isPresent()) {
            return container;
        } else if (configProcessing) {
            // While config processing is on, an unknown name is never reported as missing; a new
            // non-CDB container is built for it instead.
            return Optional.of(Container.newNonCDBInstance(conName, "0", "N/A"));
        } else {
            return Optional.empty();
        }
    }

    public Map<String, String> getDatapatchOptionsMap() {
        return datapatchOptionsMap;
    }

    @Override
    public Multimap<String, PatchRecord> getPatches() {
        return patches;
    }

    @Override
    public String getLogDir() {
        return logDir;
    }

    @Override
    public String getTraceDir() {
        return this.traceDir;
    }

    @Override
    public String getCustomEnv() {
        return customEnv;
    }

    @Override
    public String getStartTime() {
        return startTime;
    }

    public String getPatchNode() {
        return patchNode;
    }

    @Override
    public String getNode() {
        return getPatchNode();
    }

    @Override
    public boolean isRunCheck(Class<?> check) {
        // Checks run by default; only an explicit false entry disables one.
        return runCheckMap.getOrDefault(check, true);
    }

    @Override
    public String getWinCredential() {
        // Falls back to the literal "N/A" whenever getWinCredentialO is empty.
        return getWinCredentialO().orElse("N/A");
    }

    public Optional<String> getWinCredentialO() {
        return Utilities.getNotDefinedOptional(winCredential);
    }

    @Override
    public boolean isDeleteWinCredentialFile() {
        return isDeleteWinCredentialFile;
    }

    @Override
    public Optional<String> getTuneSetting(TuneSetting tuneSetting) {
        return Optional.empty();
    }

    @Override
    public Optional<HcheckOption> getHcheckOption() {
        return Optional.empty();
    }

    @Override
    public List<String> getPdbNamesList(Enum<?> stage) {
        // The stage argument is ignored; every stage gets the same names as getPdbList.
        return getPdbList().stream().map(Container::getName).collect(Collectors.toList());
    }

    @Override
    public Function<Container, String> getPdbNameFunction(Enum<?> stage) {
        return Container::getName;
    }

    @Override
    public boolean isPatchingInNormalMode() {
        return true;
    }

    @Override
    public boolean isPatch() {
        return true;
    }

    @Override
    public String getCheckListFile() {
        return checkListFile;
    }

    @Override
    public Optional<Container> getInitialContainer(String conName) {
        return getContainer(conName);
    }

    @Override
    public boolean isContainerRoot(String conName) {
        // Always false for a non-CDB, whatever the name; otherwise the name must equal CDB$ROOT,
        // ignoring case.
        return cdb && conName != null && conName.equalsIgnoreCase("CDB$ROOT");
    }

    @Override
    public Path getPath(Directory dir) {
        // An unregistered directory throws IllegalArgumentException with a localized message
        // rather than returning null.
        if (!paths.containsKey(dir)) {
            throw new IllegalArgumentException(lang.txt("UNKNOWN_DIRECTORY", dir.name()));
        }
        return Paths.get(paths.get(dir));
    }

    @Override
    public void addPath(Directory pathName, Path pathValue) {
        // Existing keys are never overwritten; reassigning a directory requires clearPathMap
        // first. The value is stored as a string and rebuilt as a Path by getPath.
        if (paths.containsKey(pathName)) {
            throw new IllegalArgumentException(lang.txt("DUPLICATE_DIRECTORY_KEY", pathName));
        }
        paths.put(pathName, pathValue.toString());
    }

    @Override
    public Map<Directory, String> getPathMap() {
        // Returns the live map, so changes made through it skip the duplicate check in addPath.
        return paths;
    }

    @Override
    public void clearPathMap() {
        paths.clear();
    }

    public Optional<String> getOPatchVersion() {
        return Utilities.getNotDefinedOptional(oPatchVersion);
    }

    @Override
    public boolean isClassicPreupgrade() {
        return  false;
    }

    @Override
    public boolean isGlobalUpgradeXML() {
        return  false;
    }

    @Override
    public List<String> getIgnoreErrorsAry() {
        return Collections.emptyList();
    }

    @Override
    public List<ClonedDB> getClonedDBs() {
        return Collections.emptyList();
    }
    
    @Override
    public Map<Container, ClonedDB> getCloneOptions() {
        return Collections.emptyMap();
    }

    @Override
    public String getTargetCdb() {
        return "N/A";
    }

    @Override
    public boolean isTargetRemote() {
        return false;
    }

    public boolean isUseBaseImage() {
        // True whenever the BASE_IMAGE key exists, even if its bug number list is empty.
        return patchApplyMap.containsKey(PatchApply.BASE_IMAGE);
    }

    @Override
    public String getRmanCatalogConnectString() {
        return this.rmanCatalogConnectString;
    }

    @Override
    public String getEmcliPath() {
        return this.emcliPath;
    }

    @Override
    public String getEmTargetName() {
        return this.emTargetName;
    }

    @Override
    public String getEmBlackoutSuffix() {
        return this.emBlackoutSuffix;
    }

    @Override
    public Optional<String> getPrefix() {
        // Optional.of throws NullPointerException when no prefix was set, so this never returns an
        // empty Optional.
        return Optional.of(this.prefix);
    }

    @Override
    public boolean isSkipTdeKeyImport() {
        return false;
    }

    @Override
    public List<String> getRacHostNames() {
        // Splits the cluster node string on commas with no trimming, so "n1, n2" yields "n1" and "
        // n2". The returned list has a fixed size.
        return Arrays.asList(getTargetHomeSettings().getClusterNodes().split(","));
    }

    public String getLocalNode() {
        return this.localNode;
    }

    public List<String> getRemoteNodes() {
        // Example: cluster nodes "n1,n2,n3" with local node "n2" give [n1, n3]. The match is exact
        // and case-sensitive, and a null local node keeps every node.
        return getRacHostNames().stream()
          .filter(node-> !node.equals(getLocalNode()))
          .collect(Collectors.toList());
    }

    @Override
    public boolean isActiveDataGuard() {
        return false;
    }

    @Override
    public Optional<String> getCreateListener() {
        return Utilities.getNotDefinedOptional(createListener);
    }

    @Override
    public boolean isWinHomeVirtualAccount() {
        return false;
    }

    @Override
    public String getParallelStatsDegree() {
        // A missing degree is reported as "N/A"; otherwise the number is returned in decimal, so 4
        // becomes "4".
        if (parallelStatsDegree == null) {
            return "N/A";
        }
        
        return String.valueOf(parallelStatsDegree);
    }

    public String getOraLpEnable() {
        return oraLpEnable;
    }

    @Override
    public Optional<String> getDrainTimeOut() {
        return Utilities.getNotDefinedOptional(drainTimeOut);
    }

    @Override
    public boolean isTerminateBlockingSessions() {
        return this.terminateBlockingSessions;
    }

    @Override
    public String toString() {
        // Builds the text by reflection over every declared field, the static one included, sorted
        // by name. The output is therefore alphabetical and picks up new fields without changes
        // here.
        Comparator<Field> fieldComparator = Comparator.comparing(Field::getName);
        Field[] fields = getClass().getDeclaredFields();
        Arrays.sort(fields, fieldComparator);
        StringBuilder sb = new StringBuilder();
        for (Field f : fields) {
            try {
                // Reading a private field is allowed here because the caller is the declaring
                // class itself; a field that still fails is silently left out of the output.
                Object o = f.get(this);
                String strValue = (o != null) ? o.toString() : "null";
                sb.append(f.getName()).append(": [").append(strValue).append("] ").append(Constants.NEW_LINE);
            } catch (IllegalArgumentException | IllegalAccessException ignore) {
                // should never come {@code IllegalAccessException} - it's accessible
            }
        }

        // Each field line ends with a newline, and trim removes the one after the last field.
        return sb.toString().trim();
    }
}
