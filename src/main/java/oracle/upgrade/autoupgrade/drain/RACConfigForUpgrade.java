/*
 * When the cluster has the source database registered with srvctl, the step builds a dispatcher
 * helper over the source database for the DRAIN stage and passes it to
 * RACStatic.manageRACInSource. Otherwise it only logs that the database is unregistered.
 */
package oracle.upgrade.autoupgrade.drain;

import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.RACStatic;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Drain step for a database the cluster manages (registered with srvctl): its instances are
 * stopped and the cluster no longer starts it from the source home. Other databases are left
 * alone.
 */
public class RACConfigForUpgrade extends BackBone implements DrainStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger drainLogger;

    public RACConfigForUpgrade(final UpgradeConfig uc, final UpgLogger drainLogger, final int jobId) {
        super(jobId);
        this.uc = uc;
        this.drainLogger = drainLogger;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        // A database not registered with srvctl is not an error; the step logs and returns without
        // building a helper.
        if (!uc.getRACInfo().isRegisteredOnSrvctl()) {
            drainLogger.info(lang.entxt("RAC_NOT_REGISTERED", uc.getDbUniqueName()));
            return;
        }
        // The helper combines the source database, the configuration, the drain logger, the job id
        // and the DRAIN stage name.
        final DispatcherHelper dispatcherHelper = new DispatcherHelper.DispatcherHelperBuilder()
                .db(Database.useSource(drainLogger, uc, Stage.DRAIN.name()))
                .uc(uc).logger(drainLogger).job(getJob().getJobId()).stage(Stage.DRAIN.name()).build();
        RACStatic.manageRACInSource(dispatcherHelper);
    }

    @Override
    public String getMessage() {
        return lang.txt("RAC_CONFIG_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        // Always empty: this step records no error text of its own.
        return Optional.empty();
    }
}
