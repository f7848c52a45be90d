/*
 * Holds the values of one database entry in package-private fields. The fields start at defaults
 * and are overwritten through fluent setters that each return this for chaining. build fills in a
 * default cluster description and the normal work option when none was set. It then hands the
 * whole builder to the PatchConfig constructor, which can read the fields directly because it is
 * in the same package.
 */
package oracle.patch.config;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commons.pojo.CommonWorkOption;
import oracle.commons.pojo.Directory;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.ConfigBuilder;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.utils.pojos.DBType;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.patch.config.platform.AruPlatformDetails;
import oracle.patch.pojo.DbAvailability;
import oracle.patch.pojo.GoldImage;
import oracle.patch.pojo.PatchApply;
import oracle.patch.pojo.PatchMethod;
import oracle.patch.pojo.binaryoption.OracleHomeBinaryOptions;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;

/**
 * Collects the values of one database entry while the config file is processed (one builder per
 * prefix; the validators hand it the values they accept) and makes its {@link PatchConfig}.
 * Values that are not given read "N/A", false, null or empty.
 */
public class PatchConfigBuilder implements ConfigBuilder<PatchConfig> {

    /**
     * The default of most text fields. prefix, sid, dbName, instanceName and logDir start as null
     * instead, startTime starts as NOW, and patchNode and localNode start as localhost.
     */
    private static final String NOT_DEFINED = "N/A";

    String prefix = null;
    Path folder = null;
    List<Integer> ignoredConflicts = new ArrayList<>();
    /**
     * An EnumMap keyed by PatchApply to start with; the patchApplyMap setter replaces it with the
     * caller's map object rather than merging into it.
     */
    Map<PatchApply, List<Integer>> patchApplyMap = new EnumMap<>(PatchApply.class);
    DbAvailability dbAvailability = null;
    PatchMethod patchMethod = null;
    GoldImage downloadGoldImage = null;
    GoldImage useGoldImage = null;
    boolean download = false;
    AruPlatformDetails aruPlatformDetails = null;
    String proxyServer = NOT_DEFINED;
    String sshServer = NOT_DEFINED;
    String oPatchVersion = NOT_DEFINED;

    String sid = null;
    String dbName = null;

    String sourceHome = NOT_DEFINED;
    String sourceBase = NOT_DEFINED;
    String sourceOrabaseHome = NOT_DEFINED;
    String sourceOracleBaseConfig = NOT_DEFINED;
    String sourceTnsAdminDir = NOT_DEFINED;
    String sourceLdapAdminDir = NOT_DEFINED;
    boolean sourceOHReadOnly = false;
    boolean sourceBasedConfigShared = false;
    String sourceVersion = NOT_DEFINED;
    String sourceCompatible = NOT_DEFINED;
    RACPojo sourceCluster = null;
    OracleHomeBinaryOptions sourceBinaryOptions = null;
    String instanceName = null;
    String gridHome = NOT_DEFINED;

    String targetHome = NOT_DEFINED;
    String targetBase = NOT_DEFINED;
    String targetOrabaseHome = NOT_DEFINED;
    String targetOracleBaseConfig = NOT_DEFINED;
    String targetTnsAdminDir = NOT_DEFINED;
    String targetLdapAdminDir = NOT_DEFINED;
    boolean targetOHReadOnly = false;
    boolean targetBaseConfigShared = false;
    InstallSettings targetHomeSettings = null;

    DbEdition dbEdition = null;
    DbCpu cpuCount = null;
    DatabaseRole dbRole = null;
    CommonWorkOption commonWorkOption = null;
    RacRollingOptions racRollingOption = RacRollingOptions.DISABLED;
    boolean includeCreateTargetHome = false;
    boolean cdb = false;
    boolean patchJSON = false;
    /**
     * restoration and isDeleteWinCredentialFile start as true, unlike the other flags, so they
     * stay on unless a caller turns them off.
     */
    boolean restoration = true;
    boolean dropGRPAfterPatching = false;
    boolean configProcessing = false;
    boolean isDeleteWinCredentialFile = true;
    boolean terminateBlockingSessions = false;

    Map<DeployMode, UserAction> beforeAction = new EnumMap<>(DeployMode.class);
    Map<DeployMode, UserAction> afterAction = new EnumMap<>(DeployMode.class);
    Map<DeployMode, UserAction> revertBeforeAction = new EnumMap<>(DeployMode.class);
    Map<DeployMode, UserAction> revertAfterAction = new EnumMap<>(DeployMode.class);

    List<Container> containerList = new ArrayList<>();
    /**
     * These two maps are final and are filled in place, never replaced; addRunCheck writes into
     * runCheckMap.
     */
    final Map<Directory, String> paths = new HashMap<>();
    final Map<Class<?>, Boolean> runCheckMap = new HashMap<>();
    Map<String, String> datapatchOptionsMap = new HashMap<>();
    /**
     * Stays null until patches is called.
     */
    Multimap<String, PatchRecord> patches = null;

    String logDir = null;
    String traceDir = NOT_DEFINED;
    String customEnv = NOT_DEFINED;
    String startTime = "NOW";
    /**
     * build uses this node, together with sid, for the default cluster description.
     */
    String patchNode = "localhost";
    String checkListFile = NOT_DEFINED;
    String rmanCatalogConnectString = NOT_DEFINED;
    String emcliPath = NOT_DEFINED;
    String emTargetName = NOT_DEFINED;
    String emBlackoutSuffix = NOT_DEFINED;
    String winCredential = NOT_DEFINED;
    String localNode = "localhost";
    String createListener = NOT_DEFINED;
    String oraLpEnable = NOT_DEFINED;
    Integer parallelStatsDegree = null;
    String drainTimeOut = NOT_DEFINED;

    // The setters the validators and the config assembler hand the accepted values to.

    public PatchConfigBuilder prefix(final String value) {
        prefix = value;
        return this;
    }

    public PatchConfigBuilder sid(final String value) {
        sid = value;
        return this;
    }

    public PatchConfigBuilder dbName(final String value) {
        dbName = value;
        return this;
    }

    public PatchConfigBuilder instanceName(final String value) {
        instanceName = value;
        return this;
    }

    public PatchConfigBuilder sourceHome(final String value) {
        sourceHome = value;
        return this;
    }

    public PatchConfigBuilder sourceBase(final String value) {
        sourceBase = value;
        return this;
    }

    public PatchConfigBuilder sourceTnsAdminDir(final String value) {
        sourceTnsAdminDir = value;
        return this;
    }

    public PatchConfigBuilder targetHome(final String value) {
        targetHome = value;
        return this;
    }

    public PatchConfigBuilder targetBase(final String value) {
        targetBase = value;
        return this;
    }

    public PatchConfigBuilder logDir(final String value) {
        logDir = value;
        return this;
    }

    public PatchConfigBuilder folder(final String value) {
        // The text is turned into a Path at once: a null value makes Paths.get throw
        // NullPointerException, and a malformed path throws InvalidPathException.
        folder = Paths.get(value);
        return this;
    }

    public PatchConfigBuilder patchApplyMap(final Map<PatchApply, List<Integer>> value) {
        // The field takes the caller's map object itself in place of the empty EnumMap default.
        patchApplyMap = value;
        return this;
    }

    public PatchConfigBuilder download(final Boolean value) {
        // The Boolean argument is unboxed into a primitive field, so a null value throws
        // NullPointerException; the same holds for restoration.
        download = value;
        return this;
    }

    public PatchConfigBuilder restoration(final Boolean value) {
        restoration = value;
        return this;
    }

    public PatchConfigBuilder dbAvailability(final DbAvailability value) {
        dbAvailability = value;
        return this;
    }

    public PatchConfigBuilder patchMethod(final PatchMethod value) {
        patchMethod = value;
        return this;
    }

    public PatchConfigBuilder startTime(final String value) {
        startTime = value;
        return this;
    }

    public PatchConfigBuilder customEnv(final String value) {
        customEnv = value;
        return this;
    }

    public PatchConfigBuilder checkListFile(final String value) {
        checkListFile = value;
        return this;
    }

    public PatchConfigBuilder rmanCatalogConnectString(final String value) {
        rmanCatalogConnectString = value;
        return this;
    }

    /**
     * What the database tells about itself.
     */
    public PatchConfigBuilder database(final String version, final boolean isCdb, final List<Container> containers,
            final String compatible, final DbEdition edition, final DbCpu cpu, final DatabaseRole role) {
        // Sets all the values read from the database at once, and the given container list
        // replaces the empty default list.
        sourceVersion = version;
        cdb = isCdb;
        containerList = containers;
        sourceCompatible = compatible;
        dbEdition = edition;
        cpuCount = cpu;
        dbRole = role;
        return this;
    }

    public PatchConfigBuilder patches(final Multimap<String, PatchRecord> value) {
        patches = value;
        return this;
    }

    /**
     * Turns a check on or off for this database.
     *
     * @param checkClass the check
     * @param value YES or NO (any case, surrounding blanks ignored)
     */
    public PatchConfigBuilder addRunCheck(final Class<?> checkClass, final String value) {
        // For example, " yes " trims to yes and stores true, while NO, an empty string or any
        // other text stores false. A null value throws NullPointerException, and a second call for
        // the same check class overwrites the first.
        runCheckMap.put(checkClass, value.trim().equalsIgnoreCase("YES"));
        return this;
    }

    /**
     * @return whether the source database runs as a cluster database
     */
    boolean isSourceDbRac() {
        // Before build, a missing cluster description gives false; after build, the answer depends
        // on the type of the default instance.
        return sourceCluster != null && sourceCluster.getDbType() == DBType.RAC;
    }

    /**
     * A database not known to run in a cluster runs on its own on the patch node; the database
     * moves to the new home as it is, the normal work of an upgrade job.
     */
    @Override
    public PatchConfig build() {
        // Changes this builder: the default made from sid and patchNode stays in sourceCluster, so
        // a later build reuses it even if sid has changed in between.
        if (sourceCluster == null) {
            sourceCluster = RACPojo.getDefaultInstance(sid, patchNode);
        }
        // Like the cluster default, the normal work option is stored in the builder, so later
        // builds keep it.
        if (commonWorkOption == null) {
            commonWorkOption = WorkOption.normal;
        }
        // PatchConfig reads the fields as they stand at this moment, defaults and the values just
        // filled in included.
        return new PatchConfig(this);
    }
}
