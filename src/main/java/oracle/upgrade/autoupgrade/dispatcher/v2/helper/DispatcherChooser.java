/*
 * Builds the stage-by-stage definition of an upgrade job and wraps it in a runnable dispatcher.
 * getDispatcher calls getV2Dispatcher, which asks getJobDefinition for a definition picked by
 * deploy mode and, for deploys, by work option. It then registers that definition with the
 * JobDefinitions singleton under the config, logs its stages without DISPATCH, and publishes those
 * stage names as the job's progress queue. Only after that does it return a RunAutoUpgradeJob, so
 * registration and queue setup are done even if the caller never runs the job.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.helper;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.RunAutoUpgradeJob;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.StandardDispatcher;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.Analyze;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.CreateOracleHome;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.DistributedUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.Fixups;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.Non20Deploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.NonCDB2PDBDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.NormalDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.PostUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.ProactiveFxDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.SameVersionDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.StandByDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.UnplugPlugDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.UnplugRelocate;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.Upgrade;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * this is the new dispatcher helper. in here we create the job
 * definition depending on the deploy mode and the work option
 */
public class DispatcherChooser {

    private static final Language lang = Language.getInstance();

    public static StandardDispatcher getDispatcher(DeployMode mode,
          UpgradeJob job, UpgradeConfig uc, UpgLogger logger) {
        // getV2Dispatcher always returns a present Optional, so this orElseThrow never fires; an
        // unknown mode or work option has already failed with IllegalArgumentException in
        // getJobDefinition.
        return getV2Dispatcher(mode,job,uc,logger)
                .orElseThrow(IllegalStateException::new);
    }
    

    private static Optional<StandardDispatcher> getV2Dispatcher(DeployMode mode, UpgradeJob job, UpgradeConfig uc, UpgLogger logger) {
        AutoUpgDefinition def = getJobDefinition(mode, job, uc, logger);
        // Registering under the config lets later getStageOrder lookups made with the same config,
        // as in DispatcherAction, see this job's stages.
        JobDefinitions.getInstance().addJobDefinition(uc,def);
        // DISPATCH is removed, so neither the log nor the progress queue lists it; for example,
        // stages DISPATCH, SETUP, DBUPGRADE yield SETUP, DBUPGRADE.
        List<Stage> stagesRun = def.getStages().stream().filter(stage -> stage != Stage.DISPATCH).collect(Collectors.toList());
        logger.info(lang.entxt("JOB_Q",stagesRun));
        String[] stageNameArray = stagesRun.stream().map(Enum::name).toArray(String[]::new);
        // An empty anonymous BackBone subclass is created only to reach the progress field for
        // this job id; the queue holds enum names in definition order.
        new BackBone(job.getJobId()){}.progress.setProgressJobStageQueue(stageNameArray);
        return Optional.of(new RunAutoUpgradeJob(job,def,logger));
    }

    /**
     * Each branch assigns exactly one creator, and every unmatched mode or work option throws
     * IllegalArgumentException carrying its name, so creator is always set when the definition is
     * built.
     */
    static AutoUpgDefinition getJobDefinition(DeployMode mode, UpgradeJob job, UpgradeConfig uc, UpgLogger logger) {
        JobDefinitionCreator creator;
        switch (mode)
        {
            case ANALYZE:
                creator = new Analyze(uc,job,logger);
                break;
            case FIXUPS:
                creator=new Fixups(uc,job,logger);
                break;
            case UPGRADE:
                // Both conditions are required: a follower instance without a distributed upgrade,
                // or a distributed upgrade on a non-follower instance, gets the plain Upgrade
                // definition.
                boolean fInstance = UpgradeSettings.getInstance().isFollower() && UpgradeUtilities.isDistributedUpgrade(uc); 
                if(fInstance) { 
                   creator = new DistributedUpgrade(uc,job,logger); 
                }
                else {
                   creator=new Upgrade(uc,job,logger);
                }
                break;
            case POSTFIXUPS:
                creator=new PostUpgrade(uc,job,logger);
                break;
            case CREATE_HOME:
                creator=new CreateOracleHome(uc,job,logger);
                break;
            case DEPLOY:
            // DEPLOY and FAST_DEPLOY fall through to the same choice; here only the work option
            // decides which creator is used.
            case FAST_DEPLOY:
              final WorkOption workOption = uc.getWorkOption();
              switch (workOption)
              {
                  case normal: creator=new NormalDeploy(uc,job,logger); break;
                  case noncdb20: creator=new Non20Deploy(uc,job,logger); break;
                  case noncdb2pdb: creator=new NonCDB2PDBDeploy(uc,job,logger); break;
                  case sameverpdb: creator=new SameVersionDeploy(uc,job,logger); break;
                  case unplugPlug: creator=new UnplugPlugDeploy(uc,job,logger); break;
                  case unplugRelocate: creator=new UnplugRelocate(uc,job,logger); break;
                  case proactiveFixups: creator=new ProactiveFxDeploy(uc,job,logger); break;
                  case standbyDeploy: creator=new StandByDeploy(uc,job,logger); break;
                  // Work options without a listed deploy creator are rejected rather than given a
                  // default definition.
                  default:
                    throw new IllegalArgumentException(workOption.name());
              }
              break;
            default:
                throw new IllegalArgumentException(mode.name());
        }
        return creator.getDefinition();
    }


}
