/*
 * Runs closing steps after patching, gated by whether the old_time_zones_exist check is set to run
 * for this upgrade. When it is, a final spfile is created, and for a database managed as a
 * clusterware resource the RAC target also goes through its final patching steps via a
 * DispatcherHelper built for the target database. The status becomes SUCCESS only if all of that
 * returns without a CommonException; the detail methods report success for that status and failure
 * for any other.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.StartupRACTarget;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.dbinspector.checks.old_time_zones_exist;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class FinalPatchingSteps implements PostUpgradeStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final UpgradeJob job;
    private PostActions.PostStatus postStatus = PostActions.PostStatus.PENDING;

    public FinalPatchingSteps(UpgradeConfig upgcfg, UpgLogger logger, UpgradeJob job)
    {
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.job = job;
    }

    private void FinalPatchSteps() throws CommonException
    {
        logger.info(lang.entxt("START"));
        if (upgcfg.isRunCheck(old_time_zones_exist.class))
        {
            // The spfile step runs synchronously through its own executeStep, so any
            // CommonException it throws propagates and leaves postStatus PENDING.
            CreateFinalSpfile createFinalSpfile = new CreateFinalSpfile(upgcfg, logger, job.getJobId(),false);
            createFinalSpfile.executeStep();
            if (upgcfg.getRACInfo().isClusterwareResource())
            {
                Database dbTarget = Database.useTarget(logger, upgcfg, job.getStageName());
                // The helper bundles the target database, config, logger and job id that
                // StartupRACTarget needs, and TARGET selects the target side of the environment.
                DispatcherHelper dispatcherHelper = new DispatcherHelper.DispatcherHelperBuilder().db(dbTarget).uc(upgcfg).logger(logger).job(job.getJobId()).build();
                StartupRACTarget startupRACTarget = new StartupRACTarget(dispatcherHelper, ExecutionEnv.SelectDB.TARGET);
                startupRACTarget.patchingFinalSteps();
            }
        }
        postStatus = PostActions.PostStatus.SUCCESS;
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public void executeStep() throws CommonException
    {
        logger.info(lang.entxt("START"));
        FinalPatchSteps();
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public String getMessage()
    {
        return lang.txt("FINALPATCHMSG");
    }

    @Override
    public String getDetails()
    {
        if (postStatus == PostActions.PostStatus.SUCCESS)
        {
            return lang.txt("FINALPATCHSUCCESS");
        }
        // Covers PENDING as well as failure, so an exception thrown partway through is reported
        // with the failure text.
        return lang.txt("FINALPATCHFAILURE");
    }

    @Override
    public String getENDetails()
    {
        if (postStatus == PostActions.PostStatus.SUCCESS)
        {
            return lang.entxt("FINALPATCHSUCCESS");
        }
        return lang.entxt("FINALPATCHFAILURE");
    }
}
