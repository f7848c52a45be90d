/*
 * Gathers the settings of one upgrade entry through chained setters and turns them into an
 * UpgradeConfig. Each setter stores one value and returns the same builder, so calls can be
 * chained in any order before build(). build() is the only step that derives values. It checks the
 * required ones, writes defaults back into the builder's own fields, and joins the root and PDB
 * lists that containers() split into one container list. It then adds default PDB options and
 * hands the builder itself to the UpgradeConfig constructor. The fields are package-private, so
 * code in this package can read them straight from the builder.
 */
package oracle.upgrade.commons.pojos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.commons.pojo.Directory;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.pojos.ConfigBuilder;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.HcheckOption;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;

/**
 * Collects the values of one database entry while the config file is processed (one builder per
 * prefix) and makes its {@link UpgradeConfig}.
 * <p>
 * Values that are not given read "N/A", false or empty, with these rules at {@link #build()}:
 * the SID, the database name and the log directory must be given; the unique name defaults to
 * the database name, the instance name to the SID, the clusters to a single instance on the
 * upgrade node, and each container without PDB options gets options that keep its name.
 */
public class UpgradeConfigBuilder implements ConfigBuilder<UpgradeConfig> {

    /**
     * Marker held by the text fields below until a setter replaces it; build() neither checks nor
     * replaces it.
     */
    private static final String NOT_DEFINED = "N/A";
    /**
     * Compared by exact, case-sensitive equality in containers() to pick out the root container
     * from the PDBs.
     */
    private static final String CDB_ROOT = "CDB$ROOT";

    /**
     * These identity fields start as null, not as the marker, because build() needs to tell "not
     * given" apart. sid and dbName must be set, and the unique and instance names fall back to
     * them.
     */
    String prefix = null;
    String sid = null;
    String dbName = null;
    String dbUniqueName = null;
    String instanceName = null;
    /**
     * Only read by build(), and only when a cluster was not set, to make the default
     * single-instance cluster.
     */
    String upgradeNode = "localhost";

    String sourceHome = NOT_DEFINED;
    String sourceBase = NOT_DEFINED;
    String sourceOrabaseHome = NOT_DEFINED;
    String sourceOracleBaseConfig = NOT_DEFINED;
    String sourceTnsAdminDir = NOT_DEFINED;
    String sourceLdapAdminDir = NOT_DEFINED;
    boolean sourceOHReadOnly = false;
    boolean sourceBaseConfigShared = false;
    String sourceVersion = NOT_DEFINED;
    String sourceCompatible = NOT_DEFINED;
    /**
     * Stays null until set or until build() fills in the default; the same holds for
     * targetCluster.
     */
    RACPojo sourceCluster = null;
    String sourceService = NOT_DEFINED;
    String targetService = NOT_DEFINED;

    String targetHome = NOT_DEFINED;
    String targetBase = NOT_DEFINED;
    String targetOrabaseHome = NOT_DEFINED;
    String targetOracleBaseConfig = NOT_DEFINED;
    String targetTnsAdminDir = NOT_DEFINED;
    String targetLdapAdminDir = NOT_DEFINED;
    boolean targetOHReadOnly = false;
    boolean targetBaseConfigShared = false;
    String targetVersion = NOT_DEFINED;
    RACPojo targetCluster = null;
    String targetCdb = NOT_DEFINED;
    boolean targetRemote = false;
    String targetEdition = NOT_DEFINED;
    String dbLink4TargetCDBROOT = NOT_DEFINED;

    boolean cdb = false;
    DbEdition dbEdition = null;
    DatabaseRole dbRole = null;
    DbCpu cpu = null;
    /**
     * Can be set to null; build() then treats the entry as not a plug operation and adds default
     * PDB options.
     */
    WorkOption workOption = WorkOption.normal;
    /**
     * Rebuilt from rootContainer and pdbList on every build(), so anything placed here beforehand
     * is dropped.
     */
    List<Container> containerList = new ArrayList<>();
    /**
     * Set only by containers(), to the entry named CDB$ROOT, and null when none was given.
     */
    private Container rootContainer = null;
    /**
     * Final, so the same list object lives as long as the builder; containers() clears and refills
     * it.
     */
    private final List<Container> pdbList = new ArrayList<>();
    /**
     * Defaults to true, so a root found by containers() heads the container list unless this is
     * turned off.
     */
    private boolean includeCDBRoot = true;
    /**
     * Keyed by Container objects as Container's equals and hashCode define; build() adds an entry
     * for each listed container that lacks one, unless the entry is a plug operation.
     */
    Map<Container, PDBOptions> pdbOptionMap = new HashMap<>();
    List<ClonedDB> clonedDBs = new ArrayList<>();
    /**
     * Filled one container at a time by cloneOption(); a later call for the same container
     * replaces the earlier clone.
     */
    Map<Container, ClonedDB> cloneOptions = new HashMap<>();
    /**
     * Stays null unless patches() sets it; unlike the lists here, it has no empty default.
     */
    Multimap<String, PatchRecord> patches = null;

    boolean activeDataGuard = false;
    boolean sourceDataGuard = false;
    boolean targetOnDG = false;
    boolean brokerEnabled = false;
    /**
     * The three setters below replace these with the caller's own collection objects, so changes
     * the caller makes afterwards show through.
     */
    List<String> standbyDbList = new ArrayList<>();
    Set<String> standbyPdbSet = new HashSet<>();
    List<String> stopRedoApply = new ArrayList<>();

    /**
     * Unlike most flags, restoration, removeRac, exportRmanBackup, deleteWinCredentialFile and
     * globalUpgradeXML start as true.
     */
    boolean restoration = true;
    boolean dropGRPAfterUpgrade = false;
    boolean raiseCompatible = false;
    boolean removeRac = true;
    boolean replay = false;
    boolean replayInConfigFile = false;
    boolean removeUnderscoreParameters = false;
    boolean exportRmanBackup = true;
    boolean patchingInUpgradeMode = false;
    boolean createOracleHome = false;
    boolean download = false;
    boolean skipTdeKeyImport = false;
    boolean deleteWinCredentialFile = true;
    boolean dropWinSrcSvc = false;
    boolean winHomeVirtualAccount = false;
    boolean terminateBlockingSessions = false;
    boolean classicPreupgrade = false;
    boolean globalUpgradeXML = true;

    /**
     * Null until set, as build() requires it; the other text settings start as the marker instead.
     */
    String logDir = null;
    String traceDir = NOT_DEFINED;
    String customEnv = NOT_DEFINED;
    /**
     * Starts as the text "NOW" rather than the marker.
     */
    String startTime = "NOW";
    String checkListFile = NOT_DEFINED;
    String localDelDuringUpgradePFile = NOT_DEFINED;
    String localAddDuringUpgradePFile = NOT_DEFINED;
    String localDelAfterUpgradePFile = NOT_DEFINED;
    String localAddAfterUpgradePFile = NOT_DEFINED;
    String globalDelDuringUpgradePFile = NOT_DEFINED;
    String globalAddDuringUpgradePFile = NOT_DEFINED;
    String globalDelAfterUpgradePFile = NOT_DEFINED;
    String globalAddAfterUpgradePFile = NOT_DEFINED;
    List<String> ignoreErrors = new ArrayList<>();
    /**
     * Replaced as a whole by tuneSettings(), not merged, so earlier settings are lost.
     */
    Map<TuneSetting, String> tuneSettings = new HashMap<>();
    HcheckOption hcheckOption = null;
    NetworkFileOption networkFileOption = NetworkFileOption.FULL;
    /**
     * Holds only the checks named through runCheck(); a check class with no entry has no value
     * here.
     */
    Map<Class<?>, Boolean> runCheckMap = new HashMap<>();
    final Map<Directory, String> paths = new HashMap<>();
    String winCredential = NOT_DEFINED;
    String createListener = NOT_DEFINED;
    String emcliPath = NOT_DEFINED;
    String emTargetName = NOT_DEFINED;
    String emBlackoutSuffix = NOT_DEFINED;
    String rmanCatalogConnectString = NOT_DEFINED;
    String parallelStatsDegree = NOT_DEFINED;
    /**
     * Starts as DISABLED and networkFileOption as FULL, so neither is null unless a setter passes
     * null.
     */
    RacRollingOptions racRollingOption = RacRollingOptions.DISABLED;
    String drainTimeOut = NOT_DEFINED;
    String catctlOptions = NOT_DEFINED;
    String folder = NOT_DEFINED;
    String patch = NOT_DEFINED;

    /**
     * Each action starts as the object UserAction.newValidEmptyUserAction returns, so none is null
     * unless a setter passes null.
     */
    UserAction beforeAction = UserAction.newValidEmptyUserAction();
    UserAction afterAction = UserAction.newValidEmptyUserAction();
    UserAction revertBeforeAction = UserAction.newValidEmptyUserAction();
    UserAction revertAfterAction = UserAction.newValidEmptyUserAction();

    public UpgradeConfigBuilder() {
    }

    /**
     * @throws NullPointerException naming the value when the SID, the database name or the log
     *             directory is missing
     */
    @Override
    public UpgradeConfig build() {
        // The checks come before the defaults because the defaults copy sid and dbName; a missing
        // value fails here rather than yielding a null unique or instance name.
        Objects.requireNonNull(sid, "sid");
        Objects.requireNonNull(dbName, "dbName");
        Objects.requireNonNull(logDir, "logDir");
        // Defaults are written into the fields themselves. A second build() finds them already set
        // and keeps them, even if sid or dbName changed in between.
        if (dbUniqueName == null) {
            dbUniqueName = dbName;
        }
        if (instanceName == null) {
            instanceName = sid;
        }
        // Each cluster left unset gets its own default, made from the SID and the upgrade node.
        // With sid "orcl" and no upgradeNode call, both are built from "orcl" and "localhost".
        if (sourceCluster == null) {
            sourceCluster = RACPojo.getDefaultInstance(sid, upgradeNode);
        }
        if (targetCluster == null) {
            targetCluster = RACPojo.getDefaultInstance(sid, upgradeNode);
        }
        // A new list, so the container list always mirrors the latest containers() and
        // includeCDBRoot calls.
        containerList = new ArrayList<>();
        // The root goes first, then the PDBs in their given order. For containers [CDB$ROOT, PDB1,
        // PDB2] with includeCDBRoot(false), the list is [PDB1, PDB2]; a non-CDB with no root
        // yields just the PDBs.
        if (rootContainer != null && includeCDBRoot) {
            containerList.add(rootContainer);
        }
        containerList.addAll(pdbList);
        // the PDBs a plug operation moves have their options from the config; the others stay
        final boolean moved = workOption != null && workOption.isPlugOperation() && !workOption.isUnplugRelocate();
        // When moved is true, the loop runs over an empty list, so pdbOptionMap keeps only the
        // entries set through pdbOptionMap().
        for (final Container container : moved ? List.<Container>of() : containerList) {
            // computeIfAbsent keeps any options already given. For containers [PDB1, PDB2] where
            // only PDB1 has options, PDB2 gets options whose target name is "PDB2".
            pdbOptionMap.computeIfAbsent(container, c -> PDBOptionsBuilder.newBuilder().targetName(c.getName()).build());
        }
        // The builder itself is passed, so every default above must be written before this call.
        return new UpgradeConfig(this);
    }

    public UpgradeConfigBuilder prefix(final String val) {
        prefix = val;
        return this;
    }

    public UpgradeConfigBuilder sid(final String val) {
        sid = val;
        return this;
    }

    public UpgradeConfigBuilder dbName(final String val) {
        dbName = val;
        return this;
    }

    public UpgradeConfigBuilder dbUniqueName(final String val) {
        dbUniqueName = val;
        return this;
    }

    public UpgradeConfigBuilder instanceName(final String val) {
        instanceName = val;
        return this;
    }

    /**
     * Has no effect once both clusters are set, since build() reads it only to make a missing
     * cluster.
     */
    public UpgradeConfigBuilder upgradeNode(final String val) {
        upgradeNode = val;
        return this;
    }

    /**
     * A cluster set here is kept as given; build() defaults only a null one.
     */
    public UpgradeConfigBuilder sourceCluster(final RACPojo val) {
        sourceCluster = val;
        return this;
    }

    public UpgradeConfigBuilder sourceHome(final String val) {
        sourceHome = val;
        return this;
    }

    public UpgradeConfigBuilder sourceBase(final String val) {
        sourceBase = val;
        return this;
    }

    public UpgradeConfigBuilder sourceOracleBaseConfig(final String val) {
        sourceOracleBaseConfig = val;
        return this;
    }

    public UpgradeConfigBuilder sourceTnsAdminDir(final String val) {
        sourceTnsAdminDir = val;
        return this;
    }

    public UpgradeConfigBuilder sourceLdapAdminDir(final String val) {
        sourceLdapAdminDir = val;
        return this;
    }

    public UpgradeConfigBuilder sourceVersion(final String val) {
        sourceVersion = val;
        return this;
    }

    public UpgradeConfigBuilder sourceCompatible(final String val) {
        sourceCompatible = val;
        return this;
    }

    public UpgradeConfigBuilder targetHome(final String val) {
        targetHome = val;
        return this;
    }

    public UpgradeConfigBuilder targetBase(final String val) {
        targetBase = val;
        return this;
    }

    public UpgradeConfigBuilder targetOracleBaseConfig(final String val) {
        targetOracleBaseConfig = val;
        return this;
    }

    public UpgradeConfigBuilder targetTnsAdminDir(final String val) {
        targetTnsAdminDir = val;
        return this;
    }

    public UpgradeConfigBuilder targetLdapAdminDir(final String val) {
        targetLdapAdminDir = val;
        return this;
    }

    public UpgradeConfigBuilder targetVersion(final String val) {
        targetVersion = val;
        return this;
    }

    public UpgradeConfigBuilder targetCdb(final String val) {
        targetCdb = val;
        return this;
    }

    public UpgradeConfigBuilder targetRemote(final boolean val) {
        targetRemote = val;
        return this;
    }

    public UpgradeConfigBuilder targetEdition(final String val) {
        targetEdition = val;
        return this;
    }

    public UpgradeConfigBuilder dbLink4TargetCDBROOT(final String val) {
        dbLink4TargetCDBROOT = val;
        return this;
    }

    public UpgradeConfigBuilder cdb(final boolean val) {
        cdb = val;
        return this;
    }

    public UpgradeConfigBuilder dbEdition(final DbEdition val) {
        dbEdition = val;
        return this;
    }

    public UpgradeConfigBuilder dbRole(final DatabaseRole val) {
        dbRole = val;
        return this;
    }

    public UpgradeConfigBuilder cpu(final DbCpu val) {
        cpu = val;
        return this;
    }

    /**
     * Decides in build() whether default PDB options are added; see the moved test there.
     */
    public UpgradeConfigBuilder workOption(final WorkOption val) {
        workOption = val;
        return this;
    }

    /**
     * Sets the containers of the database; CDB$ROOT is kept apart from the PDBs, so it can be
     * left out with {@link #includeCDBRoot(boolean)}.
     */
    public UpgradeConfigBuilder containers(final List<Container> val) {
        // The reset makes each call replace the earlier containers rather than add to them.
        rootContainer = null;
        pdbList.clear();
        // A null list, or a container whose getName() returns null, throws NullPointerException
        // here.
        for (final Container container : val) {
            // If more than one container is named CDB$ROOT, the last one wins and the earlier ones
            // are dropped from both lists.
            if (container.getName().equals(CDB_ROOT)) {
                rootContainer = container;
            } else {
                pdbList.add(container);
            }
        }
        return this;
    }

    /**
     * @return the containers other than CDB$ROOT, the live list
     */
    public List<Container> getPdbList() {
        // A reference kept from here sees later containers() calls. build() copies its content
        // into the container list at the moment build() runs.
        return pdbList;
    }

    /**
     * Read only in build(); it leaves rootContainer in place, so setting it back to true restores
     * the root.
     */
    public UpgradeConfigBuilder includeCDBRoot(final boolean val) {
        includeCDBRoot = val;
        return this;
    }

    public UpgradeConfigBuilder pdbOptionMap(final Map<Container, PDBOptions> val) {
        // The map is copied, so the defaults build() adds go into the copy and the caller's map
        // stays as given; a null map throws NullPointerException.
        pdbOptionMap = new HashMap<>(val);
        return this;
    }

    public UpgradeConfigBuilder clonedDBs(final List<ClonedDB> val) {
        // Stores the caller's list itself; getClonedDBs() returns that same object.
        clonedDBs = val;
        return this;
    }

    public UpgradeConfigBuilder cloneOption(final Container container, final ClonedDB clone) {
        // Not cleared by clonedDBs(); the per-container entries and the list are kept apart.
        cloneOptions.put(container, clone);
        return this;
    }

    /**
     * Returns the list held now, an empty list unless clonedDBs() replaced it.
     */
    public List<ClonedDB> getClonedDBs() {
        return clonedDBs;
    }

    /**
     * Reads "N/A" until sourceVersion() is called.
     */
    public String getSourceVersion() {
        return sourceVersion;
    }

    public boolean isCdb() {
        return cdb;
    }

    /**
     * May set null again; the field has no default to fall back to.
     */
    public UpgradeConfigBuilder patches(final Multimap<String, PatchRecord> val) {
        patches = val;
        return this;
    }

    public UpgradeConfigBuilder sourceDataGuard(final boolean val) {
        sourceDataGuard = val;
        return this;
    }

    public UpgradeConfigBuilder brokerEnabled(final boolean val) {
        brokerEnabled = val;
        return this;
    }

    /**
     * Stores the caller's list, as standbyPdbSet() and stopRedoApply() do, so later changes by the
     * caller show through.
     */
    public UpgradeConfigBuilder standbyDbList(final List<String> val) {
        standbyDbList = val;
        return this;
    }

    public UpgradeConfigBuilder stopRedoApply(final List<String> val) {
        stopRedoApply = val;
        return this;
    }

    public UpgradeConfigBuilder standbyPdbSet(final Set<String> val) {
        standbyPdbSet = val;
        return this;
    }

    public UpgradeConfigBuilder restoration(final boolean val) {
        restoration = val;
        return this;
    }

    public UpgradeConfigBuilder dropGRPAfterUpgrade(final boolean val) {
        dropGRPAfterUpgrade = val;
        return this;
    }

    public UpgradeConfigBuilder raiseCompatible(final boolean val) {
        raiseCompatible = val;
        return this;
    }

    public UpgradeConfigBuilder removeRac(final boolean val) {
        removeRac = val;
        return this;
    }

    public UpgradeConfigBuilder replay(final boolean val) {
        replay = val;
        return this;
    }

    public UpgradeConfigBuilder replayInConfigFile(final boolean val) {
        replayInConfigFile = val;
        return this;
    }

    public UpgradeConfigBuilder removeUnderscoreParameters(final boolean val) {
        removeUnderscoreParameters = val;
        return this;
    }

    public UpgradeConfigBuilder exportRmanBackup(final boolean val) {
        exportRmanBackup = val;
        return this;
    }

    public UpgradeConfigBuilder patchingInUpgradeMode(final boolean val) {
        patchingInUpgradeMode = val;
        return this;
    }

    public UpgradeConfigBuilder createOracleHome(final boolean val) {
        createOracleHome = val;
        return this;
    }

    public UpgradeConfigBuilder download(final boolean val) {
        download = val;
        return this;
    }

    public UpgradeConfigBuilder skipTdeKeyImport(final boolean val) {
        skipTdeKeyImport = val;
        return this;
    }

    public UpgradeConfigBuilder deleteWinCredentialFile(final boolean val) {
        deleteWinCredentialFile = val;
        return this;
    }

    public UpgradeConfigBuilder dropWinSrcSvc(final boolean val) {
        dropWinSrcSvc = val;
        return this;
    }

    public UpgradeConfigBuilder terminateBlockingSessions(final boolean val) {
        terminateBlockingSessions = val;
        return this;
    }

    public UpgradeConfigBuilder classicPreupgrade(final boolean val) {
        classicPreupgrade = val;
        return this;
    }

    public UpgradeConfigBuilder globalUpgradeXML(final boolean val) {
        globalUpgradeXML = val;
        return this;
    }

    /**
     * @param val the log directory of the entry; the config's own goes below it, named after the
     *            SID
     */
    public UpgradeConfigBuilder logDir(final String val) {
        logDir = val;
        return this;
    }

    public UpgradeConfigBuilder traceDir(final String val) {
        traceDir = val;
        return this;
    }

    public UpgradeConfigBuilder customEnv(final String val) {
        customEnv = val;
        return this;
    }

    public UpgradeConfigBuilder startTime(final String val) {
        startTime = val;
        return this;
    }

    public UpgradeConfigBuilder checkListFile(final String val) {
        checkListFile = val;
        return this;
    }

    public UpgradeConfigBuilder localDelDuringUpgradePFile(final String val) {
        localDelDuringUpgradePFile = val;
        return this;
    }

    public UpgradeConfigBuilder localAddDuringUpgradePFile(final String val) {
        localAddDuringUpgradePFile = val;
        return this;
    }

    public UpgradeConfigBuilder localDelAfterUpgradePFile(final String val) {
        localDelAfterUpgradePFile = val;
        return this;
    }

    public UpgradeConfigBuilder localAddAfterUpgradePFile(final String val) {
        localAddAfterUpgradePFile = val;
        return this;
    }

    public UpgradeConfigBuilder globalDelDuringUpgradePFile(final String val) {
        globalDelDuringUpgradePFile = val;
        return this;
    }

    public UpgradeConfigBuilder globalAddDuringUpgradePFile(final String val) {
        globalAddDuringUpgradePFile = val;
        return this;
    }

    public UpgradeConfigBuilder globalDelAfterUpgradePFile(final String val) {
        globalDelAfterUpgradePFile = val;
        return this;
    }

    public UpgradeConfigBuilder globalAddAfterUpgradePFile(final String val) {
        globalAddAfterUpgradePFile = val;
        return this;
    }

    /**
     * Replaces the whole list with the caller's own object; errors given earlier are lost.
     */
    public UpgradeConfigBuilder ignoreErrors(final List<String> val) {
        ignoreErrors = val;
        return this;
    }

    /**
     * A null map is stored as null and replaces the empty default.
     */
    public UpgradeConfigBuilder tuneSettings(final Map<TuneSetting, String> val) {
        tuneSettings = val;
        return this;
    }

    public UpgradeConfigBuilder hcheckOption(final HcheckOption val) {
        hcheckOption = val;
        return this;
    }

    /**
     * Replaces the FULL default; null is stored as given.
     */
    public UpgradeConfigBuilder networkFileOption(final NetworkFileOption val) {
        networkFileOption = val;
        return this;
    }

    /**
     * @param check a check class
     * @param run whether the check runs for the entry
     */
    public UpgradeConfigBuilder runCheck(final Class<?> check, final boolean run) {
        // A second call for the same class overwrites the first value.
        runCheckMap.put(check, run);
        return this;
    }

    public UpgradeConfigBuilder winCredential(final String val) {
        winCredential = val;
        return this;
    }

    public UpgradeConfigBuilder createListener(final String val) {
        createListener = val;
        return this;
    }

    public UpgradeConfigBuilder emcliPath(final String val) {
        emcliPath = val;
        return this;
    }

    public UpgradeConfigBuilder emTargetName(final String val) {
        emTargetName = val;
        return this;
    }

    public UpgradeConfigBuilder emBlackoutSuffix(final String val) {
        emBlackoutSuffix = val;
        return this;
    }

    public UpgradeConfigBuilder rmanCatalogConnectString(final String val) {
        rmanCatalogConnectString = val;
        return this;
    }

    public UpgradeConfigBuilder parallelStatsDegree(final String val) {
        parallelStatsDegree = val;
        return this;
    }

    /**
     * Replaces the DISABLED default; drainTimeOut is set apart and stays the marker unless given.
     */
    public UpgradeConfigBuilder racRollingOption(final RacRollingOptions val) {
        racRollingOption = val;
        return this;
    }

    public UpgradeConfigBuilder drainTimeOut(final String val) {
        drainTimeOut = val;
        return this;
    }

    public UpgradeConfigBuilder catctlOptions(final String val) {
        catctlOptions = val;
        return this;
    }

    public UpgradeConfigBuilder folder(final String val) {
        folder = val;
        return this;
    }

    public UpgradeConfigBuilder patch(final String val) {
        patch = val;
        return this;
    }

    /**
     * Stores the given action as is; passing null replaces the empty default, as it does for the
     * other three action setters.
     */
    public UpgradeConfigBuilder beforeAction(final UserAction val) {
        beforeAction = val;
        return this;
    }

    public UpgradeConfigBuilder afterAction(final UserAction val) {
        afterAction = val;
        return this;
    }

    public UpgradeConfigBuilder revertBeforeAction(final UserAction val) {
        revertBeforeAction = val;
        return this;
    }

    public UpgradeConfigBuilder revertAfterAction(final UserAction val) {
        revertAfterAction = val;
        return this;
    }
}
