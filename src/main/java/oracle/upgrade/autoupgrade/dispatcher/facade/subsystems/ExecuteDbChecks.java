/*
 * Runs the database checks as a stage of an upgrade job and records where the fixups checklist was
 * written. executeStage sets the stage's progress fields through BackBone and turns on ignoring of
 * flagged fixups. It then runs AutoUpgChecks.runDBChecks for the current stage and reads the
 * checklist file name afterwards. It logs the result, and a non-zero check status is not raised as
 * an exception. killThread lets another caller stop a run through the same AutoUpgChecks object.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.commons.pojo.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.commons.pojo.tracing.Status;

public class ExecuteDbChecks extends BackBone implements IExecFacade
{
    private UpgradeConfig uc;
    private AutoUpgChecks autoUpgChecks;
    private UpgLogger logger;
    private Stage stage;
    private String checkListFile = null;
    private boolean isAnalyze = false;
    private boolean isFirstExecution = true;
    private ManageStatus manageStatus;


    /**
     * Analyze-mode constructor: the stage is fixed here, and isFirstExecution keeps its default of
     * true.
     */
    public ExecuteDbChecks(UpgradeConfig uc,
                           AutoUpgChecks autoUpgChecks,
                           int jobId,
                           UpgLogger logger,
                           boolean isAnalyze,
                           Stage stage,
                           ManageStatus manageStatus)
    {
        setJobId(jobId);
        this.autoUpgChecks = autoUpgChecks;
        this.uc = uc;
        this.logger = logger;
        this.isAnalyze = isAnalyze;
        this.stage = stage;
        this.manageStatus = manageStatus;
    }

    /**
     * This constructor leaves stage null, so setStage must be called before executeStage.
     */
    public ExecuteDbChecks(UpgradeConfig uc,
                           AutoUpgChecks autoUpgChecks,
                           int jobId,
                           UpgLogger logger,
                           boolean isFirstExecution,
                           ManageStatus manageStatus)
    {
        setJobId(jobId);
        this.autoUpgChecks = autoUpgChecks;
        this.uc = uc;
        this.logger = logger;
        this.isFirstExecution = isFirstExecution;
        this.manageStatus = manageStatus;
    }

    @Override
    public void executeStage() throws AutoUpgException
    {
        int retstat;
        // Marks the preparing step as finished for this stage before any check runs.
        updateAllFields(stage, Operation.PREPARING, Status.FINISHED, AppContext.lang.txt("CHECKS"));

        // Set on every run, before runDBChecks, so each check run starts with flagged fixups
        // ignored.
        autoUpgChecks.setIgnoreFlaggedFixups(true);

        //Set the thread name
        this.setName(uc.getDbName() + " DB CHECKS");

        logger.info(AppContext.lang.entxt("REQUEST_EXECUTE_DBS"));

        try
        {
            logger.info(AppContext.lang.entxt("RUNNING_DB_CHECKS"));
            retstat = autoUpgChecks.runDBChecks(stage);
        }
        catch (AutoUpgException ex)
        {
            logger.error(AppContext.lang.entxt("DBCHECKS_ENDED_UNSUCCESSFULLY"));
            throw ex;
        }
        catch (Exception ex)
        {
            logger.error(AppContext.lang.entxt("DBCHECKS_ENDED_UNSUCCESSFULLY_DUE_TO", ex.getMessage()));
            throw ex;
        }

        // Read only after runDBChecks returns; if it throws, checkListFile keeps its earlier
        // value.
        checkListFile = autoUpgChecks.getFixUpsLogFile();
        updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.FINISHED, AppContext.lang.entxt("ENDED_CHECKS"));

        // A non-zero status is only logged, and the caller sees no exception.
        if (retstat == 0)
            logger.info(AppContext.lang.entxt("DBCHECKS_EXECUTED_SUCCESSFULLY"));
        else
            logger.error(AppContext.lang.entxt("DBCHECKS_ENDED_UNSUCCESSFULLY"));

    }

    public void setStage(Stage stage)
    {
        this.stage = stage;
    }

    public String getCheckListFile()
    {
        return checkListFile;
    }

    // stops the running checks
    public void killThread()
    {
        // Works on the shared AutoUpgChecks object, so it can stop a run started by executeStage.
        autoUpgChecks.killSwitch();
    }

}
