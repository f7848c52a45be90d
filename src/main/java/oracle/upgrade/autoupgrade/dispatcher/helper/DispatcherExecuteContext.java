/*
 * Runs one upgrade job by choosing a strategy object from the global deploy mode, placing it in a
 * shared Context and executing it through that Context. executeDispatcher builds the analyze,
 * fixups, upgrade or deploy strategy from the job's config, id, logger and checker objects, and
 * callExecuteContext logs and runs it. killCtx reads the same ctx field to reach the strategy
 * placed there last.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.AnalyzeDBS;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.Context;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployDBS;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployFixUps;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployUpgrade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.AppContext;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DispatcherExecuteContext extends BackBone {

    private UpgradeConfig upgCfg;
    /**
     * Passed to the fixups, upgrade and deploy strategies when they are built; the constructor
     * overwrites the true default.
     */
    private boolean isFirstExecution = true;
    private AutoUpgChecks auto = null;
    private AutoUpgrade autoUpgrade = null;
    private UpgLogger logger = null;
    /**
     * Holds the strategy chosen by executeDispatcher; killCtx reads it to decide which job to
     * kill.
     */
    Context ctx = new Context();

    public DispatcherExecuteContext(UpgradeConfig upgCfg, int jobId, boolean isFirstExecution, UpgLogger logger, AutoUpgChecks auto, AutoUpgrade autoUpgrade) {
        this.setJobId(jobId);
        this.logger = logger;
        this.upgCfg = upgCfg;
        this.isFirstExecution = isFirstExecution;
        this.auto = auto;
        this.autoUpgrade = autoUpgrade;
    }

    /**
     * Reads the mode from AutoUpgMain.settings at each branch test. A mode other than the four
     * handled logs DISPATCHER_FAILED and throws. The logger is stopped only after a strategy
     * returns normally, because an exception from callExecuteContext skips the stopLogger call.
     */
    public void executeDispatcher() throws AutoUpgException {
        if (AutoUpgMain.settings.getDepMode().equals(DeployMode.ANALYZE)) {
            logger.info(AppContext.lang.entxt("EXECUTING_ANALYSIS", upgCfg.getDbName()));
            // AnalyzeDBS is the only strategy built without the first-execution flag and the
            // AutoUpgrade instance.
            ctx.setContext(new AnalyzeDBS(this.upgCfg, this.getJob().getJobId(), logger, auto));
            callExecuteContext("EXECUTING_ANALYSIS", ctx);
        } else if (AutoUpgMain.settings.getDepMode().equals(DeployMode.FIXUPS)) {
            ctx.setContext(new DeployFixUps(this.upgCfg, this.getJob().getJobId(), this.logger, this.isFirstExecution, this.auto, this.autoUpgrade));
            callExecuteContext("EXECUTING_FIXUPS_OF", ctx);
        } else if (AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE)) {
            ctx.setContext(new DeployUpgrade(this.upgCfg, this.getJob().getJobId(), this.logger, this.isFirstExecution, this.auto, this.autoUpgrade));
            callExecuteContext("EXECUTING_UPGRADE_OF", ctx);
        } else if (AutoUpgMain.settings.getDepMode().equals(DeployMode.DEPLOY)) {
            ctx.setContext(new DeployDBS(this.upgCfg, this.getJob().getJobId(), this.logger, this.isFirstExecution, this.auto, this.autoUpgrade));
            callExecuteContext("EXECUTING_DEPLOY", ctx);
        } else {
            logger.error(AppContext.lang.entxt("DISPATCHER_FAILED"));
            throw new AutoUpgException(AppContext.lang.txt("ERROR"));
        }
        logger.stopLogger();
    }


    /**
     * Logs the given message key with the database name, then runs the strategy in the context. An
     * AutoUpgException is logged with its message under DISPATCHER_FAILED_CAUSE and rethrown
     * unchanged.
     */
    void callExecuteContext(String message, Context ctx) throws AutoUpgException {
        String dbName = upgCfg.getDbName();
        logger.info(AppContext.lang.entxt(message, dbName));
        try {
            ctx.executeCommand();
        } catch (AutoUpgException e) {
            logger.error(AppContext.lang.entxt("DISPATCHER_FAILED_CAUSE", e.getMessage()), e);
            throw e;
        }
    }

    /**
     * Affects only strategies built by later executeDispatcher calls, because each strategy
     * receives the flag's value when it is constructed.
     */
    public void setIsFirstExecution(boolean isFirstExecution) {
        this.isFirstExecution = isFirstExecution;
    }

    /**
     * Calls killJob on whichever of the four strategy types the context holds; any other content
     * leads to no call. Any exception, including one from killJob, is rewrapped as an
     * AutoUpgException whose message is ERROR1602, a '#', and the original message.
     */
    public void killCtx() throws AutoUpgException {
        try {
            if (ctx.getContext() instanceof DeployDBS) ((DeployDBS) ctx.getContext()).killJob();
            else if (ctx.getContext() instanceof DeployUpgrade) ((DeployUpgrade) ctx.getContext()).killJob();
            else if (ctx.getContext() instanceof DeployFixUps) ((DeployFixUps) ctx.getContext()).killJob();
            else if (ctx.getContext() instanceof AnalyzeDBS) ((AnalyzeDBS) ctx.getContext()).killJob();
        } catch (Exception e) {
            throw new AutoUpgException(Constants.ERROR1602 + "#" + e.getMessage());
        }
    }
}
