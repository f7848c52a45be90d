/*
 * Stops one job named by the number at the end of the console command. The constructor looks the
 * job up and gets a flow controller from the boot options, which analyzes the command.
 * Confirmation and detaching both depend on that controller allowing the stop. execute() either
 * prints the controller's error, or records the stop as QUEUED in stopQueue and calls
 * StopJob.stopJob().
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;

import oracle.commons.boot.BootSettings;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.jobManager.StopJob;

public final class Stop<STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends Cmd {
    private final JOB job;
    private final int jobNo;
    private final Map<String, AbstractJob> dispatchersTable;
    private final Map<Integer, TaskState> stopQueue;
    private final JobFlowController<?, ?> jobFlowController;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    public Stop(
            String cmd,
            UpgLogger logger,
            Map<String, AbstractJob> dispatchersTable,
            Map<Integer, JOB> jobsTable,
            Map<Integer, TaskState> stopQueue) {
        // Takes the text after the last space, so "stop 12" gives 12; text without a space is
        // parsed whole, and a non-number throws NumberFormatException.
        String jobNoStr = cmd.substring(cmd.lastIndexOf(" ") + 1);
        this.jobNo = Integer.parseInt(jobNoStr);
        this.logger = logger;
        this.dispatchersTable = dispatchersTable;
        this.stopQueue = stopQueue;
        // Null when the id is not in jobsTable; execute() checks the controller before the job is
        // used.
        this.job = jobsTable.get(jobNo);
        this.jobFlowController = BootSettings.getOptions().getFlowController(jobNo, logger, this);
        this.jobFlowController.analyzeCommand();
    }

    @Override
    public void synchronous() {
        jobFlowController.printSyncMsgToConsole();
    }

    @Override
    public void execute() {
        if (!jobFlowController.canContinue()) {
            jobFlowController.printErrorMsgToConsole();
        } else {
            // The QUEUED entry is written before StopJob runs, and StopJob receives the same
            // stopQueue.
            stopQueue.put(jobNo, TaskState.QUEUED);
            StopJob<?, ?, ?> stopper = new StopJob<>(
                    job,
                    dispatchersTable,
                    stopQueue,
                    logger
            );
            stopper.stopJob();
        }
    }

    @Override
    public boolean detach() {
        return jobFlowController != null && jobFlowController.canContinue();
    }

    @Override
    public boolean requireConfirmation() {
        return jobFlowController != null && jobFlowController.canContinue();
    }

    @Override
    public String question() {
        return lang.txt("STOP_QUESTION", jobNo);
    }
}
