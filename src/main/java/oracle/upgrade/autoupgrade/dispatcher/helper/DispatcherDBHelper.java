package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.AppContext;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;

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
        String checkOpenMode = "CHECK OPEN MODE";
        try {
            logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_STARTED", checkOpenMode));

            // Returns the open-mode text unchanged; the caller interprets it.
            String openMode = db.getDbOpenMode("PDB$SEED");

            logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_FINISHED", checkOpenMode));
            return openMode;

        } catch (Exception sq) {
            logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR",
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
            // getDbStatus must not return null or equals throws, and only SQLException is
            // converted here.
            if (!db.getDbStatus("CDB$ROOT").equals("OPEN MIGRATE")) {
                logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_STARTED",
                        rwMode));

                db.setPdbSeedReadWrite();
                logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_FINISHED",
                        rwMode));
            }
        } catch (SQLException e) {
            logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR",
                    rwMode, e.getErrorCode()));
            throw new AutoUpgException(Constants.ERROR1603 + "#" + e);
        }
    }

    /**
     * Sets the PDB seed to read only
     *
     * @throws AutoUpgException
     */
    public static void setReadOnlySeed(Database db, UpgLogger logger) throws AutoUpgException {
        // Same guard and error mapping as setReadWriteSeed.
        try {
            if (!db.getDbStatus("CDB$ROOT").equals("OPEN MIGRATE")) {
                logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_STARTED",
                        "SET PDB$SEED TO OPEN READ ONLY"));
                db.setPdbSeedReadOnly();
                logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_FINISHED",
                        "SET PDB$SEED TO OPEN READ ONLY"));
            }
        } catch (SQLException e) {
            logger.info(AppContext.lang.entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR",
                    "SET PDB$SEED TO OPEN READ ONLY", e.getErrorCode()));
            throw new AutoUpgException(Constants.ERROR1603 + "#" + e);
        }
    }
}
