package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import java.sql.SQLException;

import oracle.commons.context.Version;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.clonepdb.CloneOrchestrator;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG4014;
import oracle.upgrade.autoupgrade.utils.errors.UPG4015;
import oracle.upgrade.autoupgrade.utils.errors.UPG5002;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Stage that clones PDBs after checking, for each entry under cloned_dbs, the undo and open-mode
 * combinations that block cloning.
 */
public class ExecuteClonePDB extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final CloneOrchestrator cloneOrchestrator;

    public ExecuteClonePDB(int jobId, final UpgradeConfig uc, final UpgLogger logger) {
        super(jobId);

        this.logger = logger;
        this.uc = uc;

        this.cloneOrchestrator = new CloneOrchestrator(jobId, logger, uc);
    }

    @Override
    public boolean executeStage() throws AutoUpgException {

        logger.info(lang.entxt("START"));

        // Before cloning, verify that none of the restricted scenarios applies
        try {
            checkForRestrictions();
        }
        catch (SQLException e) {
            // SQL failures while reading undo or open mode become UPG5002; restriction errors
            // propagate as they are.
            throw new UPG5002(e);
        }

        cloneOrchestrator.executeStage();

        logger.info(lang.entxt("END"));

        return true;
    }

    private void checkForRestrictions() throws AutoUpgException, SQLException {
        // Walk in all the databases under cloned_dbs
        for (ClonedDB clonedDB : this.uc.getClonedDBs()) {
            // Create a connection on the destination. That is where the check happens
            Database targetCDB = Database.useTargetCDB(this.logger, this.uc, Stage.CLONEPDB.name());

            // Check is source database is using local undo and target database is using local undo
            DBLink dbLink = clonedDB.getDbLink();

            // Source - is using local undo?
            boolean sourceUsesLocalUndo = targetCDB.isLocalUndoEnabled("CDB$ROOT", dbLink);

            // Target - is using local undo?
            boolean targetUsesLocalUndo = targetCDB.isLocalUndoEnabled("CDB$ROOT");

            // Source database might be not in READ ONLY mode
            DBOpenMode sourceOpenMode = targetCDB.getDbOpenMode("CDB$ROOT", dbLink);

            // Raise the exception of any restricted scenario that matches
            try {
                raisePossibleExceptions(sourceUsesLocalUndo,
                        targetUsesLocalUndo,
                        sourceOpenMode.isReadOnly(),
                        uc.isCdb(),
                        uc.getSourceVersion());
            }
            catch (UPG4014 | UPG4015 e) {
                throw e;
            }
        }
    }

    static void raisePossibleExceptions(final boolean sourceUsesLocalUndo, final boolean targetUsesLocalUndo,
                                        final boolean sourceIsReadOnly, final boolean sourceIsPdb, final String sourceVersion)
            throws UPG4014, UPG4015 {

        // Example: any version comparing below Version.V122 sets this true; 12.2 and later set it
        // false.
        boolean sourceIs12102 = UpgradeUtilities.cmpVersions(sourceVersion, Version.V122) < 0;

        // If any of the scenarios match, then we need to release the exception for it
        // First scenario: source from 12.2 on, without local undo, not read only
        if (!sourceIs12102 && !sourceUsesLocalUndo && sourceIsPdb && !sourceIsReadOnly) {
            UPG4014 upg4014 = new UPG4014();
            upg4014.setStatusErrorMsg(upg4014.getCustomCause(false));

            throw upg4014;
        }
        // Second scenario: 12102 source while target uses local undo
        if (sourceIs12102 && targetUsesLocalUndo && !sourceIsPdb) {
            UPG4015 upg4015 = new UPG4015();
            upg4015.setStatusErrorMsg(upg4015.getCustomCause(false));

            throw upg4015;
        }
        // Third scenario: 12102 source not read only while target does not use local undo
        if (sourceIs12102 && !targetUsesLocalUndo && !sourceIsPdb && !sourceIsReadOnly) {
            UPG4014 upg4014 = new UPG4014();
            upg4014.setStatusErrorMsg(upg4014.getCustomCause(false));

            throw upg4014;
        }
    }

    @Override
    public void stopNow() {
        this.cloneOrchestrator.stopNow();
    }
}
