package oracle.patch.jobManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.config.CommonSettings;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.dispatcher.def.RunPatchJob;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.kickoff.AbstractFlow;
import oracle.upgrade.autoupgrade.jobManager.kickoff.FirstExecutionFlow;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsStarter;
import oracle.upgrade.autoupgrade.jobManager.kickoff.TimeRecord;

/**
 * Starts the jobs of the patch utility: one job per configured database, each with its own log
 * and the folders of its stages.
 */
public class PatchJobsStarter extends JobsStarter {

    public PatchJobsStarter(final ScheduledExecutorService scheduler, final UpgLogger logger) {
        super(scheduler, logger);
    }

    @Override
    protected AbstractFlow getFirstExecutionFlow() {
        return new FirstExecutionFlow<PatchConfig, PatchJob>(PatchSettings.getInstance(), logger, scheduler, jobs) {

            @Override
            protected AbstractJob createJob(final PatchConfig config, final PatchJob currentJob) {
                // Each job logs to its own logger, made from the job and its config.
                return new RunPatchJob(currentJob, config, Utilities.createJobLogger(currentJob, config));
            }

            /**
             * The job starts in SETUP, prepared, and joins the jobs table.
             */
            @Override
            protected PatchJob createAddJob(final PatchConfig config, final int jobId) {
                // The SID serves both as the job's SID and as its bootstrap SID.
                final PatchJob job = new PatchJob(jobId, config.getSid(), config.getSid());
                job.setStage(PatchStage.SETUP);
                job.setOperation(Operation.PREPARING);
                // PREPARING with FINISHED means the setup is done and the job waits to run.
                job.setStatus(Status.FINISHED);
                job.setMessage(lang.txt("JS_7"));
                // The job gets its first heartbeat and all its fields before it joins the shared
                // table.
                job.pulse();
                AutoPatchMain.jobsTable.put(jobId, job);
                return job;
            }

            /**
             * The job folder &lt;log_dir&gt;/&lt;job&gt; holds a folder for each stage; the temporary
             * folder is that of the database, the status folder that of the run.
             */
            @Override
            protected void addPaths(final PatchConfig config, final int jobId,
                    final CommonSettings<PatchConfig, ?, PatchJob> settings) {
                // The job folder is named by the job id: job 3 gives <log_dir>/3.
                final Path jobDir = Paths.get(config.getLogDir(), String.valueOf(jobId));
                config.addPath(Directory.JOB_DIRECTORY, jobDir);
                // The temporary folder sits under the log_dir, not the job folder, so jobs sharing
                // a log_dir share it.
                config.addPath(Directory.TEMP_DIR, Paths.get(config.getLogDir(), Directory.TEMP_DIR.val()));
                config.addPath(Directory.STATUS_DIR, Paths.get(settings.getGlobalLogsDir(), Directory.STATUS_DIR.val()));
                // Every stage gets a folder, even ones this job never runs. Stages working in the
                // job directory are skipped; otherwise JOB_DIRECTORY would be remapped to a
                // subfolder of itself.
                for (final PatchStage stage : PatchStage.values()) {
                    if (!stage.getDirectory().equals(Directory.JOB_DIRECTORY)) {
                        config.addPath(stage.getDirectory(), jobDir.resolve(stage.getDirectory().val()));
                    }
                }
            }

            @Override
            protected long adjustDelayBasedOnRuntime(final TimeRecord jobDelay, final PatchConfig config) {
                // The delay is used as recorded, with no adjustment for runtime.
                return jobDelay.getDelay();
            }
        };
    }

    /**
     * A patch run makes its jobs anew: no link of its boot chain takes up the state of an earlier
     * run, so it never goes on with jobs or restores them.
     */
    @Override
    protected AbstractFlow getRestoreFlow() {
        throw new IllegalStateException();
    }

    @Override
    protected AbstractFlow getReExecutionFlow() {
        // Re-execution is likewise never reached for a patch run.
        throw new IllegalStateException();
    }
}
