/*
 * Bundles the stage runners of one upgrade job behind one method per stage, and carries the
 * checklist file from the checks to the fixups. The full constructor builds every runner, sharing
 * one UpgradeConfig, logger, job id and the ManageStatus from AutoUpgChecks. The analyze
 * constructor builds only the checks runner, fixed to PRECHECKS. executeDbChecks saves the
 * checklist path, and executeFixups hands it on, so checks must run first, or setCheckListFile
 * must be called. killTask stops the runner for a named stage.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ExecutionWrapper
{

    private ExecutePreupgrade preup;
    private ExecuteDbChecks dbChecks;
    private ExecuteGRP grp;
    private ExecuteDrain drain;
    private ExecuteDbUpgrade dbUpgrade;
    private ExecutePostUpgrade postUpgrade;
    private ExecuteFixups executeFixups;
    boolean isAnalyze = false;

    /**
     * Starts empty; it is filled by executeDbChecks or setCheckListFile and read by executeFixups.
     */
    private String checkListFile = "";
    private ManageStatus manageStatus = null;

    private AutoUpgrade autoUpgrade;

    /**
     * The queue argument is not stored or passed on to any runner.
     */
    public ExecutionWrapper(UpgradeConfig uc, UpgLogger logger, int jobId, AutoUpgChecks auto,
            Queue<String> queue, boolean isFirstExecution, AutoUpgrade autoUpgrade)
    {
        this.autoUpgrade = autoUpgrade;
        manageStatus = auto.getManageStatus();

        preup = new ExecutePreupgrade(jobId, uc, logger);
        dbChecks = new ExecuteDbChecks(uc, auto, jobId, logger, isFirstExecution, manageStatus);
        grp = new ExecuteGRP(uc, logger, jobId, isFirstExecution, manageStatus);
        drain = new ExecuteDrain(uc, logger, jobId, isFirstExecution, manageStatus);
        dbUpgrade = new ExecuteDbUpgrade(uc, jobId, logger, isFirstExecution, manageStatus, this.autoUpgrade);
        postUpgrade = new ExecutePostUpgrade(uc, logger, jobId);
        executeFixups = new ExecuteFixups(uc, auto, jobId, logger, isFirstExecution, manageStatus);
    }

    /**
     * Only dbChecks is created, so only executeDbChecks and the checklist accessors have a runner
     * behind them.
     */
    public ExecutionWrapper(UpgradeConfig uc, UpgLogger logger, int jobId, AutoUpgChecks auto, boolean isAnalyze)
    {
        this.isAnalyze = isAnalyze;

        manageStatus = auto.getManageStatus();

        dbChecks = new ExecuteDbChecks(uc, auto, jobId, logger, isAnalyze, Stage.PRECHECKS, manageStatus);

    }

    public void executePreupgrade() throws AutoUpgException
    {
        preup.executeStage();
    }

    public void executeDbChecks(Stage stage) throws AutoUpgException
    {
        // The stage is set on every call, so one checks runner can serve PRECHECKS, POSTCHECKS and
        // the other check stages in turn.
        dbChecks.setStage(stage);
        dbChecks.executeStage();
        checkListFile = dbChecks.getCheckListFile();
    }

    public String getCheckListFile()
    {
        return checkListFile;
    }

    public void setCheckListFile(String checkListFile)
    {
        this.checkListFile = checkListFile;
    }

    public void executeGRP() throws AutoUpgException
    {
        grp.executeStage();
    }

    public void executeFixups(Stage stage) throws AutoUpgException
    {
        executeFixups.setStage(stage);
        // Passes on whatever path the last checks run produced; if none ran, this is the empty
        // string.
        executeFixups.setCheckListFile(checkListFile);
        executeFixups.executeStage();
    }

    public void executeDrain() throws AutoUpgException
    {
        drain.executeStage();
    }

    public void executeDbUpgrade() throws AutoUpgException
    {
        dbUpgrade.executeStage();
    }

    public void executePostUpgrade() throws AutoUpgException
    {
        postUpgrade.executeStage();
    }

    public String killTask(String stage) throws AutoUpgException
    {
        String processKilled = "";
        //DRAIN execution phase. Windows Services may had been stopped. Must reinstate them
        if ((Stage.valueOf(stage).getVal() >= Stage.DRAIN.getVal()) && Constants.IS_WINDOWS)
        {
            drain.reinstateWindowsServices();
        }

        // Exact, case-sensitive match against the stage names. The four check and fixup stages all
        // stop the shared checks runner.
        if (stage.equals(Stage.PRECHECKS.toString()) || stage.equals(Stage.PREFIXUPS.toString())
                || stage.equals(Stage.POSTCHECKS.toString())
                || stage.equals(Stage.POSTFIXUPS.toString()))
        {
            dbChecks.killThread();
        }
        else if (stage.equals(Stage.DBUPGRADE.toString()))
        {
            dbUpgrade.killUpgrade();
        }
        // Built for every stage, including those for which neither branch above stopped anything.
        processKilled = stage + " " + "process was killed successfully.";

        return processKilled;

    }

}
