package oracle.patch.config;

import java.nio.file.Path;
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

/**
 * Collects the values of one database entry while the config file is processed (one builder per
 * prefix; the validators hand it the values they accept) and makes its {@link PatchConfig}.
 * Values that are not given read "N/A", false, null or empty.
 */
public class PatchConfigBuilder implements ConfigBuilder<PatchConfig> {

    private static final String NOT_DEFINED = "N/A";

    String prefix = null;
    Path folder = null;
    List<Integer> ignoredConflicts = new ArrayList<>();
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
    final Map<Directory, String> paths = new HashMap<>();
    final Map<Class<?>, Boolean> runCheckMap = new HashMap<>();
    Map<String, String> datapatchOptionsMap = new HashMap<>();
    Multimap<String, PatchRecord> patches = null;

    String logDir = null;
    String traceDir = NOT_DEFINED;
    String customEnv = NOT_DEFINED;
    String startTime = "NOW";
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

    /**
     * Turns a check on or off for this database.
     *
     * @param checkClass the check
     * @param value YES or NO (any case, surrounding blanks ignored)
     */
    public PatchConfigBuilder addRunCheck(final Class<?> checkClass, final String value) {
        runCheckMap.put(checkClass, value.trim().equalsIgnoreCase("YES"));
        return this;
    }

    /**
     * @return whether the source database runs as a cluster database
     */
    boolean isSourceDbRac() {
        return sourceCluster != null && sourceCluster.getDbType() == DBType.RAC;
    }

    @Override
    public PatchConfig build() {
        return new PatchConfig(this);
    }
}
