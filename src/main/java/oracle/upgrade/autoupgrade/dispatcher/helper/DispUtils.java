package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The Windows service actions the job dispatcher runs when a job starts again in the middle of its
 * stages.
 */
public final class DispUtils {

    private DispUtils() {
    }

    /**
     * Builds a new helper on every call and never sets a stage, so the engine always gets a null
     * stage from here. Nothing is kept between calls.
     */
    private static DispatcherHelper helper(final Database db, final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
        return new DispatcherHelper.DispatcherHelperBuilder().db(db).uc(uc).logger(logger).job(jobId).build();
    }

    /**
     * Starts the service of the database in the source home.
     */
    public static void startWindowsService(final Database db, final UpgradeConfig uc, final UpgLogger logger, final int jobId,
                                           final boolean isRestore) throws CommonException {
        // The three actions differ only in the engine method they call. Each passes the same
        // helper and restore flag through unchanged.
        DispatcherHelperEngine.startServiceSource(helper(db, uc, logger, jobId), isRestore);
    }

    /**
     * Creates (or starts) the service of the database in the target home.
     */
    public static void createWindowsService(final Database db, final UpgradeConfig uc, final UpgLogger logger, final int jobId,
                                            final boolean isRestore) throws CommonException {
        DispatcherHelperEngine.createServiceUpgradeMode(helper(db, uc, logger, jobId), isRestore);
    }

    /**
     * Stops the service of the database in the source home.
     */
    public static void stopWindowsService(final Database db, final UpgradeConfig uc, final UpgLogger logger, final int jobId,
                                          final boolean isRestore) throws CommonException {
        DispatcherHelperEngine.stopServiceSourceUpgMode(helper(db, uc, logger, jobId), isRestore);
    }
}
