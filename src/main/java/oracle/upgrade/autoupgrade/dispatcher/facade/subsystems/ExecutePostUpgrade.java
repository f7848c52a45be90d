package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.utils.errors.COM116;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.RACStatic;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1520;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Stage that runs the post-upgrade steps of the job's work option; a failed step fails the stage
 * once all steps ran. The steps run to their end, so a stop request waits for them.
 */
public class ExecutePostUpgrade extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public ExecutePostUpgrade(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public boolean executeStage() throws AutoUpgException {
        logger.info(lang.entxt("STARTING_POSTUPGRADE"));
        final PostActions postActions;
        try {
            // The constructor's COM116 is turned into the upgrade's own exception type.
            postActions = new PostActions(uc, logger, getJob().getJobId());
        } catch (COM116 e) {
            throw AutoUpgException.convertToUpgrade(e);
        }
        // On failure the cluster step below does not run.
        if (postActions.runPostActions() != 0) {
            throw new UPG1520(uc.path(UpgradeDirectory.POSTUPGRADE_DIR.name()));
        }
        // A database the cluster manages has no final restart of its own: the cluster takes it
        // back and starts it from the target home.
        if (uc.getRACInfo().isRegisteredOnSrvctl()) {
            // Runs only when every post-upgrade step succeeded.
            RACStatic.manageRACInTarget(new DispatcherHelper.DispatcherHelperBuilder()
                    .db(Database.useTarget(logger, uc, Stage.POSTUPGRADE.name())).uc(uc).logger(logger)
                    .job(getJob().getJobId()).stage(Stage.POSTUPGRADE.name()).build());
        }
        logger.info(lang.entxt("FINISH_POSTUPGRADE"));
        // Failure is reported only by exceptions, never by false.
        return true;
    }

    @Override
    public void stopNow() {
        // Only logs the request. The steps go on to their end.
        logger.info(lang.entxt("EPU_NO_STOP", uc.getSID()));
    }
}
