/*
 * Chooses and runs one startup flow for the job manager and holds the jobs map. A first execution
 * takes priority, then a system restore; otherwise jobs are re-executed. Subclasses supply the
 * three flows.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.Settings;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;

public abstract class JobsStarter
{

    protected final CommonSettings<?, ?, ?> settings = Settings.getInstance();
    /**
     * getJobs returns this same map instance, not a copy.
     */
    protected final Map<String, AbstractJob> jobs = new HashMap<>();
    protected final ScheduledExecutorService scheduler;
    protected final UpgLogger logger;

    protected final Language lang = Language.getInstance();

    /**
     * Creates an instance of class JobsStarter
     *
     */
    public JobsStarter(ScheduledExecutorService scheduler, UpgLogger logger)
    {
        this.scheduler = scheduler;
        this.logger = logger;
    }

    /**
     * Gets the FirstExecutionFlow
     *
     * @return
     */
    protected abstract AbstractFlow getFirstExecutionFlow();

    /**
     * Gets the RestoreFlow
     *
     * @return
     */
    protected abstract AbstractFlow getRestoreFlow();

    /**
     * Gets the ReexecutionFlow
     *
     * @return
     */
    protected abstract AbstractFlow getReExecutionFlow();

    /**
     * Method to start the main flow
     *
     */
    public void startMainFlow()
    {
        AbstractFlow flow;
        // The checks are ordered, so a first execution is never treated as a restore even if both
        // flags are set.
        if (settings.isFirstExecution())
        {
            logger.info(lang.entxt("JS_16"));
            flow = getFirstExecutionFlow();
        }
        else if (settings.isSystemRestore())
        {
            logger.info(lang.entxt("JM_10", BootSettings.utilityName.get()));
            flow = getRestoreFlow();
        }
        else
        {
            logger.info(lang.entxt("JS_17"));
            flow = getReExecutionFlow();
        }
        flow.executeWorkFlow();
    }

    /**
     * @return the jobs
     */
    public Map<String, AbstractJob> getJobs()
    {
        return jobs;
    }
}
