/*
 * Runs the post-upgrade phase of one job through a flow chosen by the configured work option. The
 * constructor picks the flow and calls assembleWorkflow, so its step list is ready before
 * runPostActions is called. runPostActions marks the stage as running and calls
 * upgPostActionsDriver, which executes each step in order and keeps going past failures. As the
 * steps finish, the driver updates the shared progress percentage and details. It then writes the
 * final status log and rethrows the first failure, which runPostActions turns into return code 11.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.nio.charset.MalformedInputException;
import java.util.Arrays;

import oracle.commons.context.Constants;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.COM116;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.flows.AfterStandbyDeploy;
import oracle.upgrade.autoupgrade.postupgrade.flows.AfterUpgFlow;
import oracle.upgrade.autoupgrade.postupgrade.flows.NonCDB20Flow;
import oracle.upgrade.autoupgrade.postupgrade.flows.NonCDBFlow;
import oracle.upgrade.autoupgrade.postupgrade.flows.NormalDeploy;
import oracle.upgrade.autoupgrade.postupgrade.flows.UnplugPlugFlow;
import oracle.upgrade.autoupgrade.postupgrade.flows.UnplugRelocateFlow;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class PostActions extends BackBone {

    public static enum PostStatus {
        PENDING,
        SUCCESS,
        FAILURE;
    }

    private final Language lang = Language.getInstance();

    // instance name
    private final String sid;

    private final UpgLogger logger;

    /**
     * Path of the job's user log, built once in the constructor; writeStatusLog puts it in
     * brackets in the error reason so the user knows which log to read.
     */
    private final String dispUserLog;

    /**
     * Set exactly once in the constructor; its getSteps list drives the driver loop, the progress
     * percentage and both detail builders.
     */
    private final AfterUpgFlow afterUpgFlow;

    public PostActions(final UpgradeConfig upgcfg, final UpgLogger logger, final int jobId) throws COM116 {
        super(jobId);

        this.logger = logger;

        this.sid = upgcfg.getSID();

        final WorkOption workOption = upgcfg.getWorkOption();
        // normal and proactiveFixups share NormalDeploy; any option not listed throws COM116, so
        // no instance is ever built with a null flow.
        switch (workOption) {
        case normal:
        case proactiveFixups:
            afterUpgFlow = new NormalDeploy(getJob(), upgcfg, logger);
            break;
        case noncdb20: {
            // 20 Non-CDB upgrade
            afterUpgFlow = new NonCDB20Flow(getJob(), upgcfg, logger);
            break;
        }
        case noncdb2pdb: {
            // NonCDB to PDB Upgrade
            afterUpgFlow = new NonCDBFlow(getJob(), upgcfg, logger);
            break;
        }
        case unplugPlug: {
            // Unplug and Plug w/o Relocate
            afterUpgFlow = new UnplugPlugFlow(getJob(), upgcfg, logger);
            break;
        }
        case unplugRelocate: {
            // Unplug and Plug w/ Relocate
            afterUpgFlow = new UnplugRelocateFlow(getJob(), upgcfg, logger);
            break;
        }
        case standbyDeploy: {
            // Standby deploy after upgrade
            afterUpgFlow = new AfterStandbyDeploy(getJob(), upgcfg, logger);
            break;
        }
        default: {
            // The log gets the English text while the thrown COM116 carries the localized text.
            logger.info(lang.entxt("PA_M1", workOption.name()));
            throw new COM116(lang.txt("PA_M1", workOption.name()));
        }
        }

        logger.info(UpgradeUtilities.getClassName(afterUpgFlow.getClass()));
        // Must run before any getSteps call, because the driver, getDetails and getENDetails all
        // iterate the assembled step list.
        afterUpgFlow.assembleWorkflow();

        final String job = upgcfg.path(UpgradeDirectory.JOB_DIRECTORY.name());
        // The file name is "autoupgrade_" plus the job's log extension plus "_user.log", placed
        // directly under the job directory.
        dispUserLog = job + Constants.FILE_SEP + "autoupgrade_" + getJob().getLogExtension() + "_user.log";

        // this.sid was taken from upgcfg.getSID(), so the DBNAME and SID lines show the same
        // value.
        logger.info(Constants.NEW_LINE + lang.entxt("DBNAME") + this.sid + Constants.NEW_LINE + lang.entxt("SID")
        + upgcfg.getSID() + Constants.NEW_LINE + lang.entxt("SRCHOME") + upgcfg.getSourceHome() + Constants.NEW_LINE
        + lang.entxt("TGTHOME") + upgcfg.getTargetHome() + Constants.NEW_LINE);
    }

    /**
     * Returns 0 when every step succeeds and 11 when any step throws a CommonException; other
     * exceptions are not caught here and propagate to the caller.
     */
    public int runPostActions() {

        updateAllFields(Stage.POSTUPGRADE, Operation.PREPARING, Status.FINISHED, "");
        logger.info(lang.entxt("START"));

        updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.RUNNING, "");

        int retStat;

        try {
            // Run the flow 
            retStat = upgPostActionsDriver();
        }
        catch (CommonException e) {

            retStat = 11;

            // A malformed-input cause only adds a specific user-facing message; the return code
            // stays 11.
            if (e.getCause() instanceof MalformedInputException) {

                // network files contain input that cannot be decoded
                logger.errorBoth("NETWORKFILES_MALFORMED_INPUT");
            }
        }

        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Every step runs even after one fails. Only the first CommonException is kept and rethrown,
     * after all steps have finished and the status log is written.
     */
    private int upgPostActionsDriver() throws CommonException {
        logger.info(lang.entxt("START"));

        CommonException firstException = null;
        // Kept as a double so the percentage division is not integer division: after 1 of 3 steps,
        // 1.0/3*100 gives 33, whereas int arithmetic would give 0.
        double stepsDone = 0;

        // Progress starts at 1 so it shows movement before the first step finishes.
        progress.updateProgressPercentage(1);

        for (final PostUpgradeStep step : afterUpgFlow.getSteps()) {

            logger.info(lang.entxt("POST_UPGRADE_CLASS", step.getClass().getName()));

            try {
                updateMessage(step.getMessage());

                step.executeStep();

                progress.addProgressEvent(CommonProgressStatus.FINISHED, step.getMessage());
            }
            catch (final CommonException e) {

                // Later failures are still reported as progress error events, but only the first
                // is rethrown.
                if (firstException == null) {
                    firstException = e;
                }

                progress.addProgressEvent(CommonProgressStatus.ERROR, e.getMessage());
            }
            finally {
                // Net effect is an increment by one per step, whether the step succeeded or
                // failed.
                stepsDone = stepsDone += 1;

                // With 4 steps the percentage goes 25, 50, 75, 100; an empty step list never
                // enters the loop, so the division by zero cannot happen.
                progress.updateProgressPercentage((int) ((stepsDone / afterUpgFlow.getSteps().size()) * 100));

                // details must be updated after executeStep as step improve Details during method run
                updateDetails(getDetails());
            }
        }

        updateMessage("");
        // Written before the rethrow so the final progress status reflects the failure even though
        // the method then throws.
        writeStatusLog(firstException);

        if (firstException != null) {

            final String msgeng = lang.entxt("POST_UPGRADE_EXCEPTION", sid);
            final String msgloc = lang.txt("POST_UPGRADE_EXCEPTION", sid);
            logger.error(msgeng, firstException, msgloc);
            // Logs every step's details in English and localized form to aid diagnosis of the
            // failure.
            logger.error(getENDetails(), getDetails());
            throw firstException;
        }

        logger.info(getENDetails(), getDetails());

        logger.info(lang.entxt("STOP"));
        return 0;
    }

    /**
     * Joins each step's English details in flow order, each followed by a blank line; getDetails
     * does the same with localized text.
     */
    private String getENDetails() {
        final StringBuilder details = new StringBuilder();

        for (final PostUpgradeStep step : afterUpgFlow.getSteps()) {
            details.append(step.getENDetails()).append(Constants.NEW_LINE).append(Constants.NEW_LINE);
        }

        return details.toString();
    }

    private String getDetails() {
        final StringBuilder details = new StringBuilder();

        for (final PostUpgradeStep step : afterUpgFlow.getSteps()) {
            details.append(step.getDetails()).append(Constants.NEW_LINE).append(Constants.NEW_LINE);
        }

        return details.toString();
    }

    /**
     * A null exception means all steps succeeded; both branches set Status.FINISHED, so the
     * outcome is told apart only by the message and the progress status call.
     */
    private void writeStatusLog(final CommonException exception) {

        if (exception == null) {
            // success
            final String msgeng = lang.entxt("RETURN_SUCCESS");
            final String msgloc = lang.txt("RETURN_SUCCESS");
            logger.info(msgeng, msgloc);
            updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.FINISHED, msgloc);
            progress.updateProgressStatusSuccess();
        } else {

            final String errorMessage;

            // Falls back to the stack trace text when the message is null or empty, so the error
            // record is never blank.
            if (exception.getMessage() != null && !exception.getMessage().equals("")) {
                errorMessage = exception.getMessage();
            }
            else {
                errorMessage = Arrays.toString(exception.getStackTrace());
            }

            final String msgeng = lang.entxt("RETURN_ERROR") + Constants.NEW_LINE + Constants.NEW_LINE + getENDetails();
            final String msgloc = lang.txt("RETURN_ERROR") + Constants.NEW_LINE + Constants.NEW_LINE + getDetails();
            // error
            logger.error(msgeng, msgloc);
            updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.FINISHED, msgloc);
            // Passes the localized summary, a reason naming the user log, a manual-action hint,
            // the raw exception message and the resolved error text.
            progress.updateProgressStatusError(msgloc, lang.txt("POSTUPG_REASON", lang.txt("FAILED"), "[" + dispUserLog + "]"), lang.txt("MANUAL"), exception.getMessage(), true, errorMessage);
        }
    }

}
