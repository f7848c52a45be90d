/*
 * Satisfies CommonConfig without any data. Most getters and both mutators throw a bare
 * IllegalStateException, so code that reads a setting fails at once instead of acting on made-up
 * values. The exceptions are getTuneSetting and getPrefix, which return empty Optionals, and
 * isSkipTdeKeyImport, isActiveDataGuard, isDownload and isTerminateBlockingSessions, which return
 * false. Callers may query these six without error.
 */
package oracle.commons.boot;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commons.pojo.Directory;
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
 * A placeholder configuration without real data. It should not allow for any access
 * to a class with real data as this could trigger validation or any other checks.
 *
 */
class DefaultConfig implements CommonConfig
{

    /**
     * The exception has no message, so only the stack trace shows which getter was reached.
     */
    @Override
    public String getSid()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getDbName()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getDbUniqueName()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getInstanceName()
    {
        throw new IllegalStateException();
    }


    /**
     * Boolean flags like this one throw rather than return false; only four flags near the end of
     * the class have a fixed answer.
     */
    @Override
    public boolean isCdb()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getLogDir()
    {
        throw new IllegalStateException();
    }


    /**
     * This Optional getter throws as well; only getTuneSetting and getPrefix answer with an empty
     * value.
     */
    @Override
    public Optional<String> getOptionalTargetCdb()
    {
        throw new IllegalStateException();
    }


    /**
     * Both container lookups throw for any name, null included, without reading it.
     */
    @Override
    public Optional<Container> getContainer(String conName)
    {
        throw new IllegalStateException();
    }


    @Override
    public Optional<Container> getInitialContainer(String conName)
    {
        throw new IllegalStateException();
    }


    @Override
    public String getCustomEnv()
    {
        throw new IllegalStateException();
    }


    @Override
    public CommonWorkOption getCommonWorkOption()
    {
        throw new IllegalStateException();
    }


    @Override
    public boolean isContainerRoot(String conName)
    {
        throw new IllegalStateException();
    }


    @Override
    public String getTraceDir()
    {
        throw new IllegalStateException();
    }


    /**
     * Throws for every Directory, so no log, trace or other directory can be resolved from this
     * config.
     */
    @Override
    public Path getPath(Directory dir)
    {
        throw new IllegalStateException();
    }


    @Override
    public Map<Directory, String> getPathMap()
    {
        throw new IllegalStateException();
    }


    /**
     * The mutators throw too, so the path map can be neither read nor changed.
     */
    @Override
    public void clearPathMap()
    {
        throw new IllegalStateException();
    }


    @Override
    public void addPath(Directory pathName, Path pathValue)
    {
        throw new IllegalStateException();
    }


    /**
     * The list getters throw instead of returning empty lists, so a loop over PDBs or containers
     * fails on its first call instead of quietly doing nothing.
     */
    @Override
    public List<Container> getPdbList()
    {
        throw new IllegalStateException();
    }


    @Override
    public List<Container> getContainerList()
    {
        throw new IllegalStateException();
    }


    @Override
    public boolean isIncludeCDBRoot()
    {
        throw new IllegalStateException();
    }


    @Override
    public boolean isIncludePDBSeed()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getStartTime()
    {
        throw new IllegalStateException();
    }


    @Override
    public boolean isRestoration()
    {
        throw new IllegalStateException();
    }


    @Override
    public boolean isDropGrp()
    {
        throw new IllegalStateException();
    }


    @Override
    public DbCpu getCpu()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getCheckListFile()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getNode()
    {
        throw new IllegalStateException();
    }


    /**
     * Throws for every check class, so this config cannot answer whether a check should run.
     */
    @Override
    public boolean isRunCheck(Class<?> check)
    {
        throw new IllegalStateException();
    }


    @Override
    public String getWinCredential()
    {
        throw new IllegalStateException();
    }


    @Override
    public boolean isDeleteWinCredentialFile()
    {
        throw new IllegalStateException();
    }


    /**
     * Returns empty for every tune setting, so a caller takes its own path for an absent setting
     * instead of failing.
     */
    @Override
    public Optional<String> getTuneSetting(TuneSetting tuneSetting)
    {
        return Optional.empty();
    }


    @Override
    public Optional<HcheckOption> getHcheckOption()
    {
        throw new IllegalStateException();
    }


    /**
     * Both stage-based PDB accessors ignore the stage and throw.
     */
    @Override
    public List<String> getPdbNamesList(Enum<?> stage)
    {
        throw new IllegalStateException();
    }


    @Override
    public Function<Container, String> getPdbNameFunction(Enum<?> stage)
    {
        throw new IllegalStateException();
    }


    @Override
    public boolean isPatchingInNormalMode()
    {
        throw new IllegalStateException();
    }


    @Override
    public boolean isPatch()
    {
        throw new IllegalStateException();
    }


    /**
     * The source-side getters, from home through the shared base-config flag, all throw; the
     * target-side block below mirrors them one for one.
     */
    @Override
    public String getSourceHome()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getSourceVersion()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getSourceCompatible()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getSourceBase()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getSourceOrabaseHome()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getSourceOracleBaseConfig()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getSourceTnsAdminDir()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getSourceLdapAdminDir()
    {
        throw new IllegalStateException();
    }


    @Override
    public boolean isSourceOHReadOnly()
    {
        throw new IllegalStateException();
    }


    @Override
    public boolean isSourceBaseConfigShared()
    {
        throw new IllegalStateException();
    }


    /**
     * Edition and role throw as well, so no database attribute can be derived from this config.
     */
    @Override
    public DbEdition getDbEdition()
    {
        throw new IllegalStateException();
    }


    @Override
    public DatabaseRole getDbRole()
    {
        throw new IllegalStateException();
    }


    /**
     * No patch multimap exists here; reading patches throws.
     */
    @Override
    public Multimap<String, PatchRecord> getPatches()
    {
        throw new IllegalStateException();
    }


    /**
     * The source cluster and source service throw the same way as the other source settings.
     */
    @Override
    public RACPojo getSourceCluster()
    {
        throw new IllegalStateException();
    }


    @Override
    public Optional<String> getSourceService()
    {
        throw new IllegalStateException();
    }


    /**
     * The target side follows the source-side rule: each getter from home to the shared
     * base-config flag throws.
     */
    @Override
    public String getTargetHome()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getTargetVersion()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getTargetBase()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getTargetOrabaseHome()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getTargetOracleBaseConfig()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getTargetTnsAdminDir()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getTargetLdapAdminDir()
    {
        throw new IllegalStateException();
    }


    @Override
    public boolean isTargetOHReadOnly()
    {
        throw new IllegalStateException();
    }


    @Override
    public boolean isTargetBaseConfigShared()
    {
        throw new IllegalStateException();
    }


    /**
     * All four user actions, before, after and their revert forms, throw, so no action can be read
     * from this config.
     */
    @Override
    public UserAction getBeforeAction()
    {
        throw new IllegalStateException();
    }


    @Override
    public UserAction getAfterAction()
    {
        throw new IllegalStateException();
    }


    @Override
    public UserAction getRevertBeforeAction()
    {
        throw new IllegalStateException();
    }


    @Override
    public UserAction getRevertAfterAction()
    {
        throw new IllegalStateException();
    }


    /**
     * The preupgrade and upgrade XML flags throw like the other booleans that have no fixed
     * answer.
     */
    @Override
    public boolean isClassicPreupgrade()
    {
        throw new IllegalStateException();
    }


    @Override
    public boolean isGlobalUpgradeXML()
    {
        throw new IllegalStateException();
    }


    /**
     * The ignore-errors list throws instead of returning an empty list, so code that filters
     * errors against it cannot run on this config.
     */
    @Override
    public List<String> getIgnoreErrorsAry()
    {
        throw new IllegalStateException();
    }


    /**
     * The clone list and the per-container clone map both throw, so clone settings are unavailable
     * in any form.
     */
    @Override
    public List<ClonedDB> getClonedDBs()
    {
        throw new IllegalStateException();
    }


    @Override
    public Map<Container, ClonedDB> getCloneOptions()
    {
        throw new IllegalStateException();
    }


    /**
     * Throws like getOptionalTargetCdb, so neither form of the target CDB can be read;
     * isTargetRemote likewise has no answer.
     */
    @Override
    public String getTargetCdb()
    {
        throw new IllegalStateException();
    }


    @Override
    public boolean isTargetRemote()
    {
        throw new IllegalStateException();
    }


    /**
     * The RMAN catalog string and all three EM settings below it throw.
     */
    @Override
    public String getRmanCatalogConnectString()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getEmcliPath()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getEmTargetName()
    {
        throw new IllegalStateException();
    }


    @Override
    public String getEmBlackoutSuffix()
    {
        throw new IllegalStateException();
    }


    /**
     * Returns empty for every caller; together with getTuneSetting, it is one of only two Optional
     * getters here that answer.
     */
    @Override
    public Optional<String> getPrefix()
    {
        return Optional.empty();
    }


    /**
     * The first of four flags that return a fixed false, so callers may query it at any time.
     */
    @Override
    public boolean isSkipTdeKeyImport()
    {
        return false;
    }


    /**
     * The RAC host names throw, while isActiveDataGuard just below returns false.
     */
    @Override
    public List<String> getRacHostNames()
    {
        throw new IllegalStateException();
    }


    @Override
    public boolean isActiveDataGuard()
    {
        return false;
    }


    /**
     * The virtual-account flag and the listener setting throw, unlike the neighbouring flags that
     * have a fixed answer.
     */
    @Override
    public boolean isWinHomeVirtualAccount()
    {
        throw new IllegalStateException();
    }


    @Override
    public Optional<String> getCreateListener()
    {
        throw new IllegalStateException();
    }


    /**
     * Fixed false, like isSkipTdeKeyImport and isActiveDataGuard.
     */
    @Override
    public boolean isDownload()
    {
        return false;
    }


    /**
     * Returns no default degree; asking for it throws.
     */
    @Override
    public String getParallelStatsDegree()
    {
        throw new IllegalStateException();
    }


    /**
     * The RAC rolling options and the drain timeout throw even though the timeout is an Optional.
     */
    @Override
    public RacRollingOptions getRacRollingOption()
    {
        throw new IllegalStateException();
    }


    @Override
    public Optional<String> getDrainTimeOut()
    {
        throw new IllegalStateException();
    }


    /**
     * The last of the four flags with a fixed false; the class ends with this answer, not an
     * exception.
     */
    @Override
    public boolean isTerminateBlockingSessions()
    {
        return false;
    }
}
