/*
 * Static helpers that read and change the open mode of the PDB seed through a Database. Each
 * helper logs when its command starts and finishes, and turns a failure into an AutoUpgException
 * whose text is ERROR1603, then '#', then the cause. The two setters do nothing while CDB$ROOT is
 * in OPEN_MIGRATE.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * Class with database helper functions for dispatcher
 *
 */
public class DispatcherDBHelper {

    /**
     * Checks the open mode of PDB seed
     * @throws AutoUpgException {@link AutoUpgException}
     */
    public static String checkOpenModeSeed(Database db, UpgLogger logger) throws AutoUpgException {
        // The same label goes into the started, finished and error messages, so all three log
        // lines name one command.
        String checkOpenMode = "CHECK OPEN MODE";
        try {
            logger.info(Language.getInstance().entxt("DISPATCHER_DB_COMMAND_STARTED", checkOpenMode));

            // The mode string is returned as the query gives it; the caller reads and acts on its
            // value.
            String openMode = db.getDbOpenMode("PDB$SEED").getColumnVal();

            logger.info(Language.getInstance().entxt("DISPATCHER_DB_COMMAND_FINISHED", checkOpenMode));
            return openMode;

        } catch (Exception sq) {
            // Every Exception is caught here, including runtime ones such as a null query result.
            // It is logged at info level rather than error and then rethrown wrapped.
            logger.info(Language.getInstance().entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR",
                    checkOpenMode, sq.getMessage()));
            throw new AutoUpgException(Constants.ERROR1603 + "#" + sq);
        }
    }

    /**
     * Sets the PDB seed to read write
     *
     * @throws AutoUpgException
     */
    public static void setReadWriteSeed(Database db, UpgLogger logger) throws AutoUpgException {
        String rwMode = "SET PDB$SEED TO OPEN IN READ WRITE MODE";

        try {
            // Skipped when the root is in OPEN MIGRATE, which also covers the upgrade-mode open.
            if (db.getDbStatus("CDB$ROOT") != DBStatus.OPEN_MIGRATE) {
                logger.info(Language.getInstance().entxt("DISPATCHER_DB_COMMAND_STARTED",
                        rwMode));

                // If the root status is OPEN_MIGRATE, the method returns without logging anything.
                db.setPdbSeedReadWrite();
                logger.info(Language.getInstance().entxt("DISPATCHER_DB_COMMAND_FINISHED",
                        rwMode));
            }
        } catch (CommonException e) {
            logger.info(Language.getInstance().entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR",
                    rwMode, e.getMessage()));
            // Only CommonException is wrapped here, so runtime exceptions from getDbStatus or
            // setPdbSeedReadWrite reach the caller unchanged.
            throw new AutoUpgException(Constants.ERROR1603 + "#" + e);
        }
    }

    /**
     * Sets the PDB seed to read only
     *
     * @throws AutoUpgException
     */
    public static void setReadOnlySeed(Database db, UpgLogger logger) throws AutoUpgException {
        try {
            // Uses the same guard as setReadWriteSeed, so the seed mode is left as it is while the
            // root is in OPEN_MIGRATE.
            if (db.getDbStatus("CDB$ROOT") != DBStatus.OPEN_MIGRATE) {
                logger.info(Language.getInstance().entxt("DISPATCHER_DB_COMMAND_STARTED",
                        "SET PDB$SEED TO OPEN READ ONLY"));
                db.setPdbSeedReadOnly();
                logger.info(Language.getInstance().entxt("DISPATCHER_DB_COMMAND_FINISHED",
                        "SET PDB$SEED TO OPEN READ ONLY"));
            }
        } catch (CommonException e) {
            logger.info(Language.getInstance().entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR",
                    "SET PDB$SEED TO OPEN READ ONLY", e.getMessage()));
            throw new AutoUpgException(Constants.ERROR1603 + "#" + e);
        }
    }
}
