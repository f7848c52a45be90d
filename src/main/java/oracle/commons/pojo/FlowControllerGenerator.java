package oracle.commons.pojo;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;

/**
 * Makes the controller that decides whether a console command may act on a job.
 *
 * @param <CONFIG> the config type of the utility
 * @param <JOB> the job type of the utility
 */
@FunctionalInterface
public interface FlowControllerGenerator<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>> {

    /**
     * @param jobId the job the command acts on
     * @param logger the logger
     * @param cmd the command
     * @return the controller for the job
     */
    JobFlowController<CONFIG, JOB> getController(int jobId, UpgLogger logger, Cmd cmd);
}
