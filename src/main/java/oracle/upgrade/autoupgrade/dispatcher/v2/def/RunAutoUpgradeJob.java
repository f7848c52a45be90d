package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import oracle.commons.dispatcher.JobStage;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO102;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs the stages of an upgrade job in order. DISPATCH always runs; a job that ran before starts
 * again at the stage it stopped in. The job ends COMPLETED when every stage ran, or stopped in
 * ERROR at the stage that failed.
 */
public class RunAutoUpgradeJob extends StandardDispatcher {

    private final Language lang = Language.getInstance();
    private final UpgradeJob job;
    private final AutoUpgDefinition definition;
    private final UpgLogger logger;

    /**
     * Reports each change of the job to the monitors.
     */
    private final BackBone backBone;

    /**
     * Set when the job is stopped from the console: the job keeps the state its stop gives it.
     */
    private volatile boolean stopped = false;

    public RunAutoUpgradeJob(final UpgradeJob job, final AutoUpgDefinition definition, final UpgLogger logger) {
        this.job = job;
        this.definition = definition;
        this.logger = logger;
        this.backBone = new BackBone(job, logger) { };
    }

    @Override
    public UpgradeJob getJob() {
        return job;
    }

    @Override
    public void run() {
        final List<Stage> stages = definition.getStages();
        // A stage not in the list gives -1, which max turns into 0 so every stage runs. For
        // example, with [DISPATCH, SETUP, PRECHECKS, DRAIN] and a job at DRAIN, first is 3 and
        // only SETUP and PRECHECKS are skipped.
        final int first = Math.max(stages.indexOf(job.getStage()), 0);
        logger.info(lang.entxt("RAJ_START", job.getJobId(), job.getOracleSid(), stages));
        try {
            for (final AutoUpgStage jobStage : definition.getJobStages()) {
                final Stage stage = jobStage.getStage();
                if (stage != Stage.DISPATCH && stages.indexOf(stage) < first) {
                    logger.info(lang.entxt("RAJ_SKIP_STAGE", stage));
                    continue;
                }
                // Set before the stage executes, so that stop() can reach the stage while it runs.
                definition.setCurrentStage(jobStage);
                // DISPATCH gets no folder and no status change of its own.
                if (stage != Stage.DISPATCH) {
                    createStageDirectory(stage);
                    backBone.updateAllFields(stage, Operation.EXECUTING, Status.RUNNING, "");
                }
                logger.info(lang.entxt("EXECUTING_JOB", stage.name()));
                // A stage that found problems (broken checks) still lets the job go on; what it
                // found is in its reports.
                if (!jobStage.execute() && !stopped) {
                    logger.warn(lang.entxt("RAJ_STAGE_PROBLEMS", stage.name()));
                }
                // After a stop, neither the stage's FINISHED status nor the end of the job is
                // written. The job keeps the state the stop gave it.
                if (stopped) {
                    return;
                }
                if (stage != Stage.DISPATCH) {
                    backBone.updateAllFields(stage, Operation.EXECUTING, Status.FINISHED, "");
                }
                logger.info(lang.entxt("FINISH_JOB", stage.name()));
            }
            job.setEndTime(LocalDateTime.now());
            backBone.updateAllFields(Stage.COMPLETED, Operation.STOPPED, Status.FINISHED,
                    lang.txt("DISPATCHER_FINISHED", job.getOracleSid()));
            logger.info(lang.entxt("DISPATCHER_FINISHED", job.getOracleSid()));
        }
        catch (CommonException | RuntimeException e) {
            // An exception caused by a stop is logged as information only and leaves the job's
            // state and end time untouched.
            if (stopped) {
                logger.info(lang.entxt("DISPATCHER_FAILED_CAUSE", Utilities.errorText(e)));
                return;
            }
            logger.error(lang.entxt("DISPATCHER_FAILED_CAUSE", Utilities.errorText(e)), e);
            job.setEndTime(LocalDateTime.now());
            // Only operation, status and message change here, so the job's stage stays the one
            // that failed.
            backBone.updateOperationAndStatusAndMessage(Operation.STOPPED, Status.ERROR, Utilities.errorText(e));
        }
        finally {
            // Runs on every path, including the early returns and an Error that the catch does not
            // take.
            logger.stopLogger();
        }
    }

    /**
     * The running stage is told to stop (the upgrade driver, for one, ends), then the job's thread.
     */
    @Override
    public void stop() {
        // Set first, so run() treats whatever the stage then returns or throws as a stop.
        stopped = true;
        // Nothing happens here if no stage has started yet.
        definition.getCurrentStage().ifPresent(JobStage::stop);
        super.stop();
    }

    /**
     * The work and the reports of a stage go to its folder of the job.
     */
    private void createStageDirectory(final Stage stage) throws IO102 {
        final Optional<UpgradeConfig> config = UpgradeUtilities.getUpgradeConfigFromJob(job);
        // With no configuration, or no path for the stage, nothing is created and no error is
        // raised. A folder that already exists is left as it is.
        if (config.isPresent() && config.get().getPath(stage.getDirectory()) != null) {
            try {
                Files.createDirectories(config.get().getPath(stage.getDirectory()));
            }
            catch (IOException e) {
                throw new IO102(e);
            }
        }
    }
}
