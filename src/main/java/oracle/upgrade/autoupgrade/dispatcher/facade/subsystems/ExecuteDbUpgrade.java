/*
 * Runs the database upgrade, or a release-update patch when the configuration asks for one, by
 * delegating to an AutoUpgrade instance supplied by the caller. The isRu flag, read once from the
 * configuration, picks which message keys are logged for start, execution, error, finish and kill.
 * Failures surface in two ways: an exception from runDBUpgrade is logged and rethrown, and a
 * non-zero returned status becomes UPG1419.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dbupgrade.UpgradeStatus;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1419;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ExecuteDbUpgrade extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();

    private final AutoUpgrade auto;
    private final UpgLogger logger;
    private final boolean isRu;



    public ExecuteDbUpgrade(final UpgradeConfig uc, final int jobId, final UpgLogger logger, final AutoUpgrade autoUpgrade) {
        super(jobId);

        this.auto = autoUpgrade;
        this.logger = logger;
        this.isRu = uc.isRunRu();
    }


    @Override
    public boolean executeStage() throws AutoUpgException {
        String msg1;
        String msg2;
        String msg3;
        String msg4;

        msg1 = this.isRu ? "STARTING_DBPATCH" : "STARTING_DBUPGRADE";
        msg2 = this.isRu ? "EXECUTING_DBPATCH" : "EXECUTING_DBUPGRADE";
        msg3 = this.isRu ? "DBPATCH_ERROR" : "DBUPGRADE_ERROR";
        msg4 = this.isRu ? "FINISH_DBPATCH" : "FINISH_DBUPGRADE";

        logger.info(lang.entxt(msg1));

        // Seeded with status 0 so the variable is definitely assigned; it is always replaced by
        // runDBUpgrade's result, or the catch block rethrows.
        UpgradeStatus returnStatus = new UpgradeStatus(0);
        try {
            logger.info(lang.entxt(msg2));

            // Update the message before running
            super.updateMessage(lang.txt("RUNNING"));

            returnStatus = this.auto.runDBUpgrade();
        }
        catch (Exception ex) {
            logger.error(lang.entxt(msg3, ex.getMessage()), ex);

            throw ex;
        }

        // Any non-zero status is reported as an error, with the killswitch-activated text appended
        // to the error message for the chosen mode.
        if (returnStatus.getStatus() != 0) {
            throw new UPG1419(this.lang.txt(msg3, this.lang
                    .txt("KILLSWITCH_UPGRADE_ACTIVED")));
        }

        logger.info(lang.entxt(msg4));

        return true;
    }



    @Override
    public void stopNow() {
        this.auto.stopNow();

        String msg8 = this.isRu ? "DBPATCH_KILLED" : "DBUPGRADE_KILLED";
        this.logger.info(this.lang.entxt(msg8));
    }

}
