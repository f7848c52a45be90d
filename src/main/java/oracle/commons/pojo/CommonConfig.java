/*
 * Declares what the shared code reads from one database entry of a utility's config file: the
 * names and node, the source and target homes and versions, the containers, the work option, user
 * actions, cloning, tuning, rolling and Enterprise Manager settings. All members are accessors
 * except the path map, which addPath and clearPathMap change and getPath and getPathMap read. The
 * job directory code calls getPath for the temporary, status and job directories and skips any
 * that return null. Methods that return Optional cover values an entry may leave unset.
 */
package oracle.commons.pojo;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.HcheckOption;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.commons.pojos.TuneSetting;

/**
 * The configuration of one database entry of a utility's config file, as the shared code sees it.
 * Each utility has its own implementation (the upgrade config, the patch config).
 */
public interface CommonConfig {

    String getSid();

    String getDbName();

    String getDbUniqueName();

    String getInstanceName();

    boolean isCdb();

    String getLogDir();

    Optional<String> getOptionalTargetCdb();

    Optional<Container> getContainer(String conName);

    Optional<Container> getInitialContainer(String conName);

    String getCustomEnv();

    CommonWorkOption getCommonWorkOption();

    boolean isContainerRoot(String conName);

    String getTraceDir();

    /**
     * createDirTree in JobManagerUtils checks the result for null before making the directory, so
     * a directory with no path added is skipped rather than failing there.
     */
    Path getPath(Directory dir);

    Map<Directory, String> getPathMap();

    /**
     * Empties the map that addPath fills and that getPath and getPathMap read.
     */
    void clearPathMap();

    /**
     * Directory equality goes by the directory name, so a new Directory with the name "temp"
     * reaches the same entry as Directory.TEMP_DIR.
     */
    void addPath(Directory pathName, Path pathValue);

    List<Container> getPdbList();

    List<Container> getContainerList();

    boolean isIncludeCDBRoot();

    boolean isIncludePDBSeed();

    String getStartTime();

    boolean isRestoration();

    boolean isDropGrp();

    DbCpu getCpu();

    String getCheckListFile();

    String getNode();

    /**
     * Takes the class of a check, so one answer covers every run of that check class for this
     * entry.
     */
    boolean isRunCheck(Class<?> check);

    String getWinCredential();

    boolean isDeleteWinCredentialFile();

    Optional<String> getTuneSetting(TuneSetting tuneSetting);

    Optional<HcheckOption> getHcheckOption();

    /**
     * Takes the stage as any enum because this interface has no stage type parameter;
     * IDbiUtils.getPdbNamesList takes its typed STAGE instead.
     */
    List<String> getPdbNamesList(Enum<?> stage);

    /**
     * Takes the stage the same untyped way as getPdbNamesList.
     */
    Function<Container, String> getPdbNameFunction(Enum<?> stage);

    boolean isPatchingInNormalMode();

    boolean isPatch();

    String getSourceHome();

    String getSourceVersion();

    String getSourceCompatible();

    String getSourceBase();

    String getSourceOrabaseHome();

    String getSourceOracleBaseConfig();

    String getSourceTnsAdminDir();

    String getSourceLdapAdminDir();

    boolean isSourceOHReadOnly();

    boolean isSourceBaseConfigShared();

    DbEdition getDbEdition();

    DatabaseRole getDbRole();

    Multimap<String, PatchRecord> getPatches();

    RACPojo getSourceCluster();

    Optional<String> getSourceService();

    String getTargetHome();

    String getTargetVersion();

    String getTargetBase();

    String getTargetOrabaseHome();

    String getTargetOracleBaseConfig();

    String getTargetTnsAdminDir();

    String getTargetLdapAdminDir();

    boolean isTargetOHReadOnly();

    boolean isTargetBaseConfigShared();

    UserAction getBeforeAction();

    UserAction getAfterAction();

    UserAction getRevertBeforeAction();

    UserAction getRevertAfterAction();

    boolean isClassicPreupgrade();

    boolean isGlobalUpgradeXML();

    List<String> getIgnoreErrorsAry();

    List<ClonedDB> getClonedDBs();

    Map<Container, ClonedDB> getCloneOptions();

    String getTargetCdb();

    boolean isTargetRemote();

    String getRmanCatalogConnectString();

    String getEmcliPath();

    String getEmTargetName();

    String getEmBlackoutSuffix();

    Optional<String> getPrefix();

    boolean isSkipTdeKeyImport();

    List<String> getRacHostNames();

    boolean isActiveDataGuard();

    boolean isWinHomeVirtualAccount();

    Optional<String> getCreateListener();

    boolean isDownload();

    String getParallelStatsDegree();

    RacRollingOptions getRacRollingOption();

    Optional<String> getDrainTimeOut();

    boolean isTerminateBlockingSessions();
}
