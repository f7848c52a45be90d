/*
 * Runs the subclass's start() and turns any exception it throws into a fatal shutdown. The error
 * and formatted stack trace are logged and printed to standard error, and the FATAL_EXIT command
 * text is placed on the shared command queue. The exception is then rethrown wrapped in a
 * RuntimeException. addJobs() is a helper for subclasses that runs the starter's main flow, copies
 * its jobs into dispatchersTable and, outside console mode, prints one line per job.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsStarter;

/**
 * A command allowing to start AutoUpgrade.
 */
public abstract class Start extends Cmd {
    private final JobsStarter jobsStarter;
    private final Map<String, AbstractJob> dispatchersTable;
    private final BlockingQueue<String> cmdQueue;
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;

    public Start(JobsStarter jobsStarter, Map<String, AbstractJob> dispatchersTable, BlockingQueue<String> cmdQueue, UpgLogger logger) {
        this.jobsStarter = jobsStarter;
        this.dispatchersTable = dispatchersTable;
        this.cmdQueue = cmdQueue;
        this.logger = logger;
    }

    protected abstract void start() throws CommonException;

    @Override
    public void execute() {
        try {
            start();
        } catch (Exception e) {
            String formattedTrace = Utilities.formatTrace(e);
            logger.errorBoth(e, "START_FATAL_ERROR", BootSettings.utilityName.get(), formattedTrace);
            StdUtil.errPrintln(lang.txt("START_FATAL_ERROR", BootSettings.utilityName.get(), formattedTrace));
            try {
                // put() waits for space in the queue; if it is interrupted, the interrupt flag is
                // restored and the original failure is still rethrown.
                cmdQueue.put(ConsoleCommand.FATAL_EXIT.getRegex());
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            throw new RuntimeException(e);
        }
    }

    protected void addJobs() {
        jobsStarter.startMainFlow();
        // Jobs are registered under the starter's own keys, and the no-console message prints
        // those same keys.
        dispatchersTable.putAll(jobsStarter.getJobs());
        if (!Settings.getInstance().isConsole()) {
            jobsStarter.getJobs().forEach((k, v) -> {
                final String message = lang.txt("START_JOBS_NOCONSOLE", v.getJob().getJobId(), k);
                StdUtil.println(message);
                logger.info(message, message);
            });
        }
    }

    @Override
    public boolean detach() {
        return true;
    }

}
