/*
 * Keeps one database monitor per upgrade job and drives it on each pass of the monitoring loop.
 * Each run first registers a monitor for any job id seen for the first time, using the
 * configuration found from the job's SID. It then performs the base class's monitoring pass, and
 * finally asks the monitor of every currently running job to do its database checks. The monitor
 * map belongs to this instance and persists across runs, so monitors are created once per job id
 * and reused.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.util.HashMap;
import java.util.Map;

import oracle.commons.config.CommonSettings;
import oracle.commonx.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.jobManager.DBMonitor;
import oracle.upgrade.autoupgrade.jobManager.MonitorState;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class UpgradeMonAssistant extends MonAssistant<UpgradeConfig, Stage, UpgradeJob, UpgradeSysParameter>
{
    /**
     * Maps a job id to its monitor. Entries are only added, never replaced, because ids already
     * present are skipped.
     */
    private final Map<Integer, DBMonitor> dbMonitors = new HashMap<>();

    /**
     * Creates an instance of class UpgradeMonAssistant
     *
     * @param settings
     * @param dbMonitorState
     * @param repSchema
     * @param heartbeatRetries
     * @param heartbeatSleep
     */
    public UpgradeMonAssistant(CommonSettings<UpgradeConfig, UpgradeSysParameter, UpgradeJob> settings,
                               Map<String, MonitorState<UpgradeConfig, Stage, UpgradeJob>> dbMonitorState,
                               JobsReporter<Stage, ?, UpgradeJob> repSchema, UpgradeSysParameter heartbeatRetries,
                               UpgradeSysParameter heartbeatSleep)
    {
        super(settings, dbMonitorState, repSchema, heartbeatRetries, heartbeatSleep);
    }

    @Override
    public void run()
    {

        jobsReporter.getAllJobs().forEach(job ->
                                          {
                                              UpgradeConfig uc = settings.findConfigFromSID(job.getOracleSid());
                                              DBMonitor monitor = null;
                                              // An id already present keeps its monitor. The
                                              // return only ends this lambda call, so the
                                              // remaining jobs are still processed.
                                              if (dbMonitors.containsKey(job.getJobId()))
                                              {
                                                  return;
                                              }

                                              monitor = new DBMonitor(job, uc, logger);
                                              logger.info(lang.entxt("JM_MX1", job.getJobId()));
                                              dbMonitors.put(job.getJobId(), monitor);
                                          });
                                          
        super.run();
       
        
        // For jobs running, check if we can run the DBMonitor
        for (UpgradeJob job : jobsReporter.getRunningJobs())
        {
            // A null lookup means no monitor was registered for this id, and that job is skipped.
            DBMonitor monitor = dbMonitors.get(job.getJobId());
            if ( monitor != null )
            {
                monitor.runDBMonitors();
            }
                
        }
    }

}
