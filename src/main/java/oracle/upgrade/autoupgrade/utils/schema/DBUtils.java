package oracle.upgrade.autoupgrade.utils.schema;

import static oracle.commons.context.Constants.PDBSEED;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM129;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Opens the PDBs of a job's database in the mode a stage needs. The final mode of a PDB is open
 * read write with logins allowed; application roots open before their application PDBs.
 */
public final class DBUtils {

    private static final Language lang = Language.getInstance();

    private DBUtils() {
    }

    /**
     * @return the PDBs of the stage but the seed, application roots first
     */
    private static List<String> pdbs(final UpgradeConfig uc, final Stage stage) {
        // Sorting on the negated flag puts application roots first, because false orders before
        // true. The sort is stable, so other PDBs keep the stage order. A container that is not
        // found counts as no root.
        return uc.getPdbNamesList(stage).stream()
                .filter(pdb -> !pdb.equalsIgnoreCase(PDBSEED))
                .sorted(Comparator.comparing(pdb -> !uc.getContainer(pdb).map(Container::isApplicationRoot).orElse(false)))
                .collect(Collectors.toList());
    }

    public static void openPDBsInFinalMode(final UpgradeConfig uc, final Stage stage, final UpgLogger logger) throws COM129 {
        openPDBsInFinalMode(uc, stage, logger, Database.useSmartDB(logger, uc, stage));
    }

    /**
     * Opens each PDB of the stage that is not in its final mode.
     *
     * @throws COM129 when an application root does not open, since its application PDBs cannot
     */
    public static void openPDBsInFinalMode(final UpgradeConfig uc, final Stage stage, final UpgLogger logger,
                                           final Database db) throws COM129 {
        for (final String pdb : pdbs(uc, stage)) {
            // A failed ordinary PDB is only logged and the loop goes on. Only a failed application
            // root stops the loop, which leaves the later PDBs unopened.
            if (!openInFinalMode(pdb, db, logger) && uc.getContainer(pdb).map(Container::isApplicationRoot).orElse(false)) {
                throw new COM129(pdb);
            }
        }
    }

    /**
     * Opens one PDB in its final mode; a failure is logged.
     */
    public static void openPDBInFinalMode(final String conName, final UpgradeConfig uc, final Stage stage, final UpgLogger logger) {
        // the seed stays read only, as in openPDBsInFinalMode
        if (conName.equalsIgnoreCase(PDBSEED)) {
            return;
        }
        openInFinalMode(conName, Database.useSmartDB(logger, uc, stage), logger);
    }

    /**
     * @return true when the PDB is open in its final mode
     */
    private static boolean openInFinalMode(final String pdb, final Database db, final UpgLogger logger) {
        try {
            // The PDB is reopened when either the open mode or the login state differs; a PDB
            // already in its final mode is left as it is.
            if (db.getDbOpenMode(pdb) != DBOpenMode.READ_WRITE || db.getLoginMode(pdb) != DBLoginStatus.ALLOWED) {
                logger.info(lang.entxt("DBU_OPEN_FINAL_MODE", pdb));
                db.dbOpenPDB(DBOpenMode.READ_WRITE, DBLoginStatus.ALLOWED, pdb);
            }
            // The mode is read again instead of trusting the open call, so a call that returns
            // without reaching the mode counts as a failure.
            return db.getDbOpenMode(pdb) == DBOpenMode.READ_WRITE && db.getLoginMode(pdb) == DBLoginStatus.ALLOWED;
        }
        catch (AutoUpgException e) {
            logger.warn(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Opens the PDBs of the stage for upgrade.
     */
    public static void openPDBsForUpgrade(final UpgradeConfig uc, final Stage stage, final UpgLogger logger) {
        final Database db = Database.useSmartDB(logger, uc, stage);
        for (final String pdb : pdbs(uc, stage)) {
            // A nonzero result is only logged, and the remaining PDBs are still opened.
            if (db.dbOpenPdbForUpgrade(pdb) != 0) {
                logger.warn(lang.entxt("DBOPEN_FAILED", pdb, DBOpenMode.MIGRATE));
            }
        }
    }

    /**
     * Opens the restricted PDBs of the stage again with logins allowed.
     */
    public static void clearRestrictedModeFromPDBs(final UpgradeConfig uc, final Stage stage, final UpgLogger logger) {
        pdbs(uc, stage).forEach(pdb -> clearRestrictedModeFromPDB(uc, pdb, stage, logger));
    }

    public static void clearRestrictedModeFromPDB(final UpgradeConfig uc, final String conName, final Stage stage,
                                                  final UpgLogger logger) {
        final Database db = Database.useSmartDB(logger, uc, stage);
        // Only restricted PDBs are reopened; the others stay in whatever mode they are in.
        if (db.isPdbInRestrictedMode(conName)) {
            logger.info(lang.entxt("DBU_CLEAR_RESTRICTED", conName));
            db.dbOpenPdbInAnyMode(conName, DBStatus.OPEN, DBOpenMode.READ_WRITE, DBLoginStatus.ALLOWED);
        }
    }

    /**
     * Opens a container in the mode asked, unless it is open in it; a failure is logged.
     */
    public static void openContainer(final CommonDatabase<?> db, final Container container, final DBOpenMode openMode,
                                     final CommonConfig config, final Enum<?> stage, final UpgLogger logger) {
        final String conName = container.getName();
        // A container whose mode cannot be read counts as closed, so it is opened unless closed is
        // the mode asked for.
        if (db.queryDbOpenMode(conName).orElse(DBOpenMode.CLOSED) == openMode) {
            return;
        }
        logger.info(lang.entxt("DBU_OPEN_CONTAINER", conName, openMode, stage));
        // In a CDB only a PDB is opened on its own; the root, or a non-CDB, is opened as the whole
        // database.
        if (config.isCdb() && !config.isContainerRoot(conName)) {
            db.dbOpenPDB(openMode, conName);
        }
        else {
            db.openDB(DBStatus.OPEN, openMode);
        }
    }

    /**
     * Opens a PDB read write in the home of the stage, unless it is open so.
     */
    public static <CONFIG extends CommonConfig> void openPDBsInRWMode(final Container container, final CONFIG config,
                                                                     final StageMethods stage, final UpgLogger logger) {
        // Post stages work in the target home and all other stages in the source home.
        final CommonDatabase<CONFIG> db = stage.isPost() ? CommonDatabase.useTarget(config, logger)
                : CommonDatabase.useSource(config, logger);
        // The cast holds only when the StageMethods given is an enum; any other implementation
        // throws ClassCastException here.
        openContainer(db, container, DBOpenMode.READ_WRITE, config, (Enum<?>) stage, logger);
    }
}
