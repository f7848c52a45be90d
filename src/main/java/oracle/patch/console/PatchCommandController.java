/*
 * Turns each console command into a command object for the generic console, building a fresh
 * object on every call. The shared pools, threads, history, scheduler and queues come from the
 * base controller and AutoPatchMain. Commands without a case yield an empty Optional.
 */
package oracle.patch.console;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.commonx.console.cmds.FatalExit;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.config.PatchSettings;
import oracle.patch.jobManager.PatchJobsStarter;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.Clear;
import oracle.upgrade.autoupgrade.console.cmds.Exit;
import oracle.upgrade.autoupgrade.console.cmds.HWInfo;
import oracle.upgrade.autoupgrade.console.cmds.Help;
import oracle.upgrade.autoupgrade.console.cmds.Hist;
import oracle.upgrade.autoupgrade.console.cmds.Meta;
import oracle.upgrade.autoupgrade.console.cmds.Start;
import oracle.upgrade.autoupgrade.console.cmds.Tasks;
import oracle.upgrade.autoupgrade.console.gears.CommandController;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;

/**
 * Maps the console commands of the patch utility to the commands of the generic console: the job
 * listings, the run's start and end, and the console's own commands. The commands that act on the
 * database of an upgrade job (status, stop, resume, restore, proceed) have no case.
 */
public class PatchCommandController extends CommandController<PatchSettings> {

    public PatchCommandController(final AtomicBoolean consoleBusy, final UpgLogger logger, final PatchSettings settings) {
        super(consoleBusy, logger, settings);
    }

    @Override
    protected Optional<Cmd> getCommand(final ConsoleCommand command, final String input) {
        // Fetched on every call from AutoPatchMain. The listing, both exits and Meta all share
        // this reporter.
        final JobsReporter<PatchStage, PatchContext, PatchJob> reporter = AutoPatchMain.getReporter();
        final Cmd cmd;
        switch (command) {
            case LSJ -> cmd = listJobs(input, reporter);
            case TASKS -> cmd = new Tasks();
            // Exit and FatalExit receive the same pools, threads, queues, settings and reporter,
            // and differ only in their class.
            case EXIT -> cmd = new Exit<>(pools, threads, logger, AutoPatchMain.restoreQueue, AutoPatchMain.abortQueue, settings, reporter);
            case FATAL_EXIT -> cmd = new FatalExit<>(pools, threads, logger, AutoPatchMain.restoreQueue, AutoPatchMain.abortQueue, settings, reporter);
            case CLEAR -> cmd = new Clear(logger);
            case HELP -> cmd = new Help(ConsoleCommand.EXIT);
            case SHOW_HISTORY -> cmd = new Hist(history, gIdx);
            // The anonymous Start overrides start so that it only calls addJobs. New jobs then run
            // through a PatchJobsStarter on the console's scheduler.
            case START -> cmd = new Start(new PatchJobsStarter(scheduler, logger), dispatchersTable, AutoPatchMain.cmdQueue, logger) {
                @Override
                protected void start() {
                    addJobs();
                }
            };
            case META -> cmd = new Meta<>(reporter);
            case HWINFO -> cmd = new HWInfo(logger);
            // A null command becomes the empty Optional returned below.
            default -> cmd = null;
        }
        return Optional.ofNullable(cmd);
    }
}
