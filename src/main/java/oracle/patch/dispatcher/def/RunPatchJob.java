package oracle.patch.dispatcher.def;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.dispatcher.actions.AutoUpgrade;
import oracle.patch.dispatcher.actions.InstallHome;
import oracle.patch.dispatcher.actions.OPatch;
import oracle.patch.dispatcher.actions.PatchChecks;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;

/**
 * Runs the stages of a patch job in order. The definition of each mode: analyze runs the checks,
 * create_home makes the new home and installs the patches into it, deploy does the same and then
 * moves the database to the new home. The job ends COMPLETED when every stage ran, or stopped in
 * ERROR at the stage that failed.
 */
public class RunPatchJob extends AbstractJob {

    private final Language lang = Language.getInstance();
    private final PatchJob job;
    private final PatchConfig config;
    private final UpgLogger logger;
    private final List<PatchStage> stages;

    /**
     * Reports each change of the job to the monitors.
     */
    private final CommonBackBone<PatchStage, PatchContext, PatchJob> backBone;

    public RunPatchJob(final PatchJob job, final PatchConfig config, final UpgLogger logger) {
        this.job = job;
        this.config = config;
        this.logger = logger;
        // Every job of the run gets the same stage list, fixed here from the run's deploy mode.
        this.stages = getStages(PatchSettings.getInstance().getDepMode());
        // An anonymous subclass that overrides nothing. It only reports this job's changes.
        this.backBone = new CommonBackBone<>(job, logger) { };
    }

    /**
     * @return the stages of a job of the mode
     * @throws IllegalArgumentException for a mode the patch utility has no job for
     */
    private static List<PatchStage> getStages(final DeployMode mode) {
        // A null mode throws NullPointerException here.
        switch (mode) {
            case ANALYZE:
                return Arrays.asList(PatchStage.PRECHECKS);
            case CREATE_HOME:
                return Arrays.asList(PatchStage.INSTALL, PatchStage.OPATCH);
            case DEPLOY:
                // The order matters: the new home must exist and hold its patches before the
                // database moves to it.
                return Arrays.asList(PatchStage.INSTALL, PatchStage.OPATCH, PatchStage.AUTOUPGRADE);
            default:
                throw new IllegalArgumentException(mode.name());
        }
    }

    /**
     * A new action is made for each stage, so no action state carries over between stages.
     */
    private ProcessPatchJobAction createAction(final PatchStage stage) {
        switch (stage) {
            case PRECHECKS:
                return new PatchChecks(config, job, logger);
            case INSTALL:
                return new InstallHome(config, job, logger);
            case OPATCH:
                return new OPatch(config, job, logger);
            case AUTOUPGRADE:
                return new AutoUpgrade(config, job, logger);
            default:
                // SETUP, PREFIXUPS, POSTCHECKS, POSTFIXUPS and COMPLETED have no action. getStages
                // never lists them.
                throw new IllegalStateException(lang.txt("JDC_STAGE_NOT_AVAILABLE", stage.name()));
        }
    }

    @Override
    public PatchJob getJob() {
        return job;
    }

    @Override
    public void run() {
        logger.info(lang.entxt("RAJ_START", job.getJobId(), job.getOracleSid(), stages));
        try {
            for (final PatchStage stage : stages) {
                // The stage folder exists before its action runs, and an existing folder is no
                // error. An IOException stops the job in ERROR.
                Files.createDirectories(config.getPath(stage.getDirectory()));
                backBone.updateAllFields(stage, Operation.EXECUTING, Status.RUNNING, "");
                logger.info(lang.entxt("EXECUTING_JOB", stage.name()));
                // A false result only warns: the stage is still marked FINISHED and the next stage
                // runs. Only an exception stops the job.
                if (!createAction(stage).executePatchStage()) {
                    logger.warn(lang.entxt("RAJ_STAGE_PROBLEMS", stage.name()));
                }
                backBone.updateAllFields(stage, Operation.EXECUTING, Status.FINISHED, "");
                logger.info(lang.entxt("FINISH_JOB", stage.name()));
            }
            job.setEndTime(LocalDateTime.now());
            backBone.updateAllFields(PatchStage.COMPLETED, Operation.STOPPED, Status.FINISHED,
                    lang.txt("DISPATCHER_FINISHED", job.getOracleSid()));
            logger.info(lang.entxt("DISPATCHER_FINISHED", job.getOracleSid()));
        }
        catch (CommonException | IOException | RuntimeException e) {
            logger.error(lang.entxt("DISPATCHER_FAILED_CAUSE", Utilities.errorText(e)), e);
            job.setEndTime(LocalDateTime.now());
            // The stage stays at the one that failed; only the operation, status and message
            // change.
            backBone.updateOperationAndStatusAndMessage(Operation.STOPPED, Status.ERROR, Utilities.errorText(e));
        }
        finally {
            // The job's logger stops on every path, so nothing may log for this job after run
            // returns.
            logger.stopLogger();
        }
    }
}
