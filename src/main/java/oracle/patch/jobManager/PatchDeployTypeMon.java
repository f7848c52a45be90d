/*
 * Adapts the common deploy monitor to patch jobs. The constructor hands it the reporter, the
 * settings, the command queue, the jobs table and the heartbeat parameters. getMonitorAssistant
 * builds the assistant that watches the jobs' heartbeat, and getJob turns each change notification
 * into the patch job it concerns.
 */
package oracle.patch.jobManager;

import java.util.Map;
import java.util.Observable;
import java.util.concurrent.BlockingQueue;

import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.jobManager.monitor.DeployTypeMon;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.patch.pojo.PatchSysParameter;
import oracle.upgrade.autoupgrade.jobManager.aloop.MonAssistant;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;

/**
 * Monitor of the jobs of a patch run: the common monitor, whose assistant watches the heartbeat of
 * the running jobs.
 */
public class PatchDeployTypeMon extends DeployTypeMon<PatchConfig, PatchStage, PatchJob, PatchSysParameter> {

    public PatchDeployTypeMon(final JobsReporter<PatchStage, ?, PatchJob> reporter, final PatchSettings settings,
            final BlockingQueue<String> cmdQueue, final Map<Integer, PatchJob> jobsTable) {
        super(reporter, settings, cmdQueue, jobsTable, null, PatchSysParameter.HEARTBEAT_RETRIES,
                PatchSysParameter.HEARTBEAT_SLEEP, true);
    }

    @Override
    protected MonAssistant<PatchConfig, PatchStage, PatchJob, PatchSysParameter> getMonitorAssistant(
            final PatchSysParameter heartbeatRetries, final PatchSysParameter heartbeatSleep) {
        // The empty braces make an anonymous subclass that adds no behaviour. The settings,
        // dbMonitorState and jobsReporter fields come from the base monitor.
        return new MonAssistant<>(settings, dbMonitorState, jobsReporter, heartbeatRetries, heartbeatSleep) { };
    }

    /**
     * The changes come from the work of the jobs.
     */
    @Override
    protected PatchJob getJob(final Observable observable, final Object arg) {
        // The casts assume every observed object is a CommonBackBone holding a PatchJob; any other
        // observable fails with a ClassCastException.
        return (PatchJob) ((CommonBackBone<?, ?, ?>) observable).getJob();
    }
}
