/*
 * Maps each parsed console command to a freshly built Cmd object and hands it the shared state it
 * needs. That state is the settings, logger and busy flag given to the constructor, fields
 * inherited from CommandController, the static queues and job table on AutoUpgradeMain, and the
 * singleton JobsReporter. A new Cmd is built on every call, so no command instance is reused
 * between inputs. Commands that act on given jobs, such as RESUME, STOP, RESTORE and PROCEED, also
 * receive the raw input line so they can read their own arguments from it.
 */
package oracle.upgrade.autoupgrade.console.gears;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.commonx.console.cmds.FatalExit;
import oracle.commonx.io.StdUtil;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;
import oracle.upgrade.autoupgrade.console.cmds.Clear;
import oracle.upgrade.autoupgrade.console.cmds.Exit;
import oracle.upgrade.autoupgrade.console.cmds.Ghost;
import oracle.upgrade.autoupgrade.console.cmds.HWInfo;
import oracle.upgrade.autoupgrade.console.cmds.Help;
import oracle.upgrade.autoupgrade.console.cmds.Hist;
import oracle.upgrade.autoupgrade.console.cmds.Logs;
import oracle.upgrade.autoupgrade.console.cmds.Lsa;
import oracle.upgrade.autoupgrade.console.cmds.Lsr;
import oracle.upgrade.autoupgrade.console.cmds.Meta;
import oracle.upgrade.autoupgrade.console.cmds.Restart;
import oracle.upgrade.autoupgrade.console.cmds.Stop;
import oracle.upgrade.autoupgrade.console.cmds.Tasks;
import oracle.upgrade.autoupgrade.console.cmds.UpgradeProceed;
import oracle.upgrade.autoupgrade.console.cmds.UpgradeRestore;
import oracle.upgrade.autoupgrade.console.cmds.UpgradeResume;
import oracle.upgrade.autoupgrade.console.cmds.UpgradeStart;
import oracle.upgrade.autoupgrade.console.cmds.fxlist.FxList;
import oracle.upgrade.autoupgrade.console.cmds.status.Status;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;

public class UpgradeCommandController extends CommandController<UpgradeSettings>{

    /**
     * Passes all three values straight to CommandController; this class adds no state of its own.
     */
    public UpgradeCommandController(AtomicBoolean consoleBusy, UpgLogger logger, UpgradeSettings settings){
        super(consoleBusy, logger, settings);
    }

    /**
     * Return the command that needs to be executed given the command sent to console.
     *
     * @param command parsed console command
     * @param input raw input line from user
     *
     * @return Cmd
     */
    @Override
    public Optional<Cmd> getCommand(ConsoleCommand command, String input){
        // Stays null for any command without a case below, which the caller then receives as an
        // empty Optional.
        Cmd cmd;
        switch (command) {
            case LSJ -> cmd = listJobs(input, JobsReporter.getReporter());
            case TASKS -> cmd = new Tasks();  
            // EXIT and FATAL_EXIT are built from the identical set of pools, threads, queues,
            // settings and reporter; only the Cmd class chosen differs.
            case EXIT -> cmd = new Exit<>(pools, threads, logger, AutoUpgradeMain.restoreQueue, AutoUpgradeMain.abortQueue, settings, JobsReporter.getReporter());
            case FATAL_EXIT -> cmd = new FatalExit<>(pools, threads, logger, AutoUpgradeMain.restoreQueue, AutoUpgradeMain.abortQueue, settings, JobsReporter.getReporter());
            case CLEAR -> cmd = new Clear(logger);
            case HELP -> cmd = new Help(ConsoleCommand.EXIT);
            case STATUS -> {
                // Any input holding the text -a takes the automatic branch: for example, status -a
                // 30 does, while status -job 100 does not.
                if (input.contains("-a")) {
                    // The returned Ghost stands in for the command, while Automatic is given a
                    // factory that builds a new Status, with the current settings, from each
                    // command text it later passes in.
                    cmd = new Ghost();
                    Automatic.getInstance().startStatus(input, basicCmd -> new Status(basicCmd, settings));
                }
                else {
                    cmd = new Status(input, settings);
                }
            }
            case SHOW_HISTORY -> cmd = new Hist(history, gIdx);
            case LOGS -> cmd = new Logs<UpgradeSettings>(UpgradeSettings.getInstance(), AutoUpgradeMain.jobsTable, ContextValues.all_hosts_meta_info);
            // Unlike RESUME, STOP and PROCEED, START is built without the input line; it gets the
            // scheduler, the dispatchers table and the shared command queue instead.
            case START -> cmd = new UpgradeStart(scheduler, dispatchersTable, AutoUpgradeMain.cmdQueue, logger);
            case RESUME -> cmd = new UpgradeResume(input, dispatchersTable, scheduler, settings, logger);
            case ABORT -> {
                // warn the user, then behave like STOP
                StdUtil.errPrintln(lang.txt("A_2"));
                logger.warn(lang.entxt("A_2"));
                // STOP and ABORT build the same Stop command over the jobs table and the abort
                // queue, which is the same queue handed to Lsa.
                cmd = new Stop<>(input, logger, dispatchersTable, AutoUpgradeMain.jobsTable, AutoUpgradeMain.abortQueue);
            }
            case STOP -> cmd = new Stop<>(input, logger, dispatchersTable, AutoUpgradeMain.jobsTable, AutoUpgradeMain.abortQueue);
            case RESTORE -> cmd = new UpgradeRestore(input, logger, commandPool);
            case LSR -> cmd = new Lsr(AutoUpgradeMain.restoreQueue);
            case LSA -> cmd = new Lsa(AutoUpgradeMain.abortQueue);
            case META -> cmd = new Meta<>(JobsReporter.getReporter());
            case HWINFO -> cmd = new HWInfo(logger);
            case FXLIST -> cmd = new FxList(input, logger);
            case RESTART -> cmd = new Restart(input);
            case PROCEED -> cmd = new UpgradeProceed(input, logger, dispatchersTable, JobsReporter.getReporter(), scheduler);
            default -> cmd = null;
        }
        return Optional.ofNullable(cmd);
    }
    
}
