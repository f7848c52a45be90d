/*
 * For an in-place upgrade of a database not registered with srvctl, restarts the source database
 * at the PREUPGRADE stage and then opens every PDB named in the config with logins allowed. A
 * datapatch rollback that is not patching in upgrade mode skips the restart altogether.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class UseOriginalSPFile implements RestoreStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public UseOriginalSPFile(UpgradeConfig uc, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void runStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // Example: isRunRu true and isRestoration false make this a datapatch rollback; with
        // isPatchingInUpgradeMode false the step returns at once, and with it true the checks
        // below still apply.
        boolean isDatapatchRollback = uc.isRunRu() && !uc.isRestoration();
        boolean isNoRestart = isDatapatchRollback && !uc.isPatchingInUpgradeMode();
        if (isNoRestart) {
            return;
        }
        // A database registered with srvctl is not restarted here.
        if (uc.getRACInfo().isRegisteredOnSrvctl()) {
            return;
        }
        if (!uc.getWorkOption().isInPlaceUpgrade()) {
            return;
        }
        Database database = Database.useSource(logger, uc, Stage.PREUPGRADE.name());
        // The PDBs are opened after the restart, so they end up OPEN with logins ALLOWED.
        database.restartDB(Stage.PREUPGRADE);
        database.openAllPDBsInUC(DBStatus.OPEN, DBLoginStatus.ALLOWED);
        logger.info(lang.entxt("END"));
    }
}
