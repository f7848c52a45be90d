package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;

/**
 * Hands the upgraded database back to the cluster in the target home: its cluster registration
 * moves to the target home, the single instance that ran the upgrade is shut down and the cluster
 * starts the database on all its nodes.
 */
public class StartupRACTarget extends RACWork {

    public StartupRACTarget(final DispatcherHelper dispatcherHelper, final ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    @Override
    public void action() throws AutoUpgException {
        logger.info(lang.entxt("RAC_UPGRADE_DATABASE", uc.getDbUniqueName(), uc.getTargetHome()));
        // This key keeps a job that starts again from upgrading the registration twice. It is set
        // only after srvctl upgrade succeeds.
        if (getJobContext(RollBackList.RAC_META_UPGRADE.name()).isEmpty()) {
            srvctl(ExecutionEnv.SelectDB.TARGET, "upgrade", "database", "DB", "-oraclehome", uc.getTargetHome());
            addJobContext(RollBackList.RAC_META_UPGRADE.name(), "YES");
        }
        startInCluster();
    }

    /**
     * After a patch run in normal mode the registration points to the target home, which has the
     * same version, and the database restarts in the cluster from there.
     */
    public void patchingFinalSteps() throws AutoUpgException {
        logger.info(lang.entxt("RAC_MODIFY_DATABASE", uc.getDbUniqueName(), uc.getTargetHome()));
        srvctl(ExecutionEnv.SelectDB.TARGET, "modify", "database", "DB", "-oraclehome", uc.getTargetHome());
        // Recorded the same way as an upgrade, so a restore moves the registration back through
        // DowngradeRAC.
        addJobContext(RollBackList.RAC_META_UPGRADE.name(), "YES");
        // The database is stopped through the cluster before startInCluster starts it again from
        // the target home.
        srvctl(ExecutionEnv.SelectDB.TARGET, "stop", "database", "DB");
        startInCluster();
    }

    /**
     * Order is enable, then shut down the open instance this job holds, then the cluster start.
     * With no database in the helper, the shutdown is skipped. RAC_IN_TARGET is written only after
     * the start succeeds.
     */
    private void startInCluster() throws AutoUpgException {
        srvctl(ExecutionEnv.SelectDB.TARGET, "enable", "database", "DB");
        if (dispatcherHelper.getDb() != null && dispatcherHelper.getDb().isDBOpen()) {
            dispatcherHelper.getDb().shutDownDatabase();
        }
        logger.info(lang.entxt("RAC_START_DATABASE", uc.getDbUniqueName(), uc.getTargetHome()));
        srvctl(ExecutionEnv.SelectDB.TARGET, "start", "database", "DB");
        addJobContext(RollBackList.RAC_IN_TARGET.name(), "YES");
    }
}
