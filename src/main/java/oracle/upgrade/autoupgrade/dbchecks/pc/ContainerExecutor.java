/*
 * Runs post-upgrade checks and then fixups for one named container, with a reopen of the container
 * before and after them. execute first restarts the container in restricted mode and reads the
 * fixup list stored under its name. If that list is non-empty, it resets the progress and stage
 * entries and calls the checks runner, then the fixup runner. Each runner call is guarded so that
 * a failure is logged and the next step still runs. The container is then reopened according to
 * its name and the configuration, and its status is saved as FINISHED. stopNow forwards to both
 * runners, so a stop request reaches whichever inspector has been built.
 */
package oracle.upgrade.autoupgrade.dbchecks.pc;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.pojo.tracing.Status;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.ComposedState;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ContainerExecutor extends BackBone implements Stoppable
{
    private final Language         lang  = Language.getInstance();
    private final UpgLogger        logger;
    private final UpgradeConfig    uc;
    private final String           conName;
    /**
     * Stage passed to Database.useSmartDB by both reopen helpers; each runner sets its own stage
     * separately.
     */
    private final Stage            stage = Stage.POSTCHECKS;
    private final LightPostUpgChecksRunner lcr;
    private final LightPostUpgFixupRunner lfr;

    public ContainerExecutor(String conName,
                             UpgradeConfig uc,
                             UpgLogger logger,
                             int jobId) {
        super(jobId);
        this.logger = logger;
        this.uc = uc;
        this.conName = conName;
        // Both runners are built in the constructor, so stopNow never meets a null runner; their
        // inspectors are only created once they execute.
        this.lcr = new LightPostUpgChecksRunner(jobId, logger, uc, conName);
        this.lfr = new LightPostUpgFixupRunner(jobId, logger, uc, conName);
    }

    public void execute() {
        logger.info(lang.entxt("START"));

        // Failures inside the reopen are logged there, not thrown, so the fixup list is read and
        // processing continues even if the container could not be restarted.
        openThePDBInRW();

        logger.info(lang.entxt("DUT_M7", conName));
        List<FxEntry<Stage>> fixUps = getFixUpsForContainer();
        // An absent or empty fixup list skips the checks and fixups, but the container is still
        // reopened and its status set to FINISHED.
        if (fixUps.isEmpty()) {
            logger.info(lang.entxt("DUT_M3", conName));
            openPdbAfterPostFixUps();
            saveToConName(conName, ContextValues.container_status, Status.FINISHED);
            return;
        }
        // Run checks in the container
        try {
            logger.info(lang.entxt("DUT_M5", conName));
            // A fresh ComposedState replaces any earlier postcheck progress for this container
            // before the stage entry is switched to POSTCHECKS.
            saveToConName(conName, ContextValues.progress_postchecks, new ComposedState());
            saveToConName(conName, ContextValues.container_stage, Stage.POSTCHECKS);
            lcr.executeCheckInContainer();
        } catch (Exception e) {
            // Any exception from the checks, including a missing steady data or directory failure,
            // ends here so that fixups still run.
            logger.error(e.getMessage(), e);
        }

        // Run fixups in the container
        try {
            logger.info(lang.entxt("DUT_M6", conName));
            // Same pattern as the checks: reset postfixup progress, then mark the container stage
            // as POSTFIXUPS before running.
            saveToConName(conName, ContextValues.progress_postfixups, new ComposedState());
            saveToConName(conName, ContextValues.container_stage, Stage.POSTFIXUPS);
            lfr.executeFixupsInContainer();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // Runs whether the checks and fixups succeeded or failed, because every exception from
        // them was caught above.
        openPdbAfterPostFixUps();

        // update progress state
        saveToConName(conName, ContextValues.container_status, Status.FINISHED);

        logger.info(lang.entxt("END"));
    }

    /**
     * Restarts a pluggable container in normal restricted mode, logging status and open mode
     * before and after. CDB$ROOT returns at once, without the END log. When patching in normal
     * mode and the container is already READ_WRITE, it is left open as it is.
     */
    private void openThePDBInRW() {
        logger.info(lang.txt("START"));
        if (conName.equals("CDB$ROOT")) return;
        try {
            Database db = Database.useSmartDB(logger, uc, stage);
            if (uc.isPatchingInNormalMode()) {
                if (db.getDbOpenMode(conName) == DBOpenMode.READ_WRITE) {
                    logger.info(lang.entxt("PATCH_NOT_CLOSE", conName));
                    return;
                }
            }
            logger.info(lang.entxt("CE_M1", db.getDbStatus(conName).getColumnVal(), conName));
            logger.info(lang.entxt("CE_M2", db.getDbOpenMode(conName).getColumnVal(), conName));

            // Shutdown comes first, so a container that was open in any mode is restarted rather
            // than switched in place.
            db.shutDownDatabase(conName);
            db.dbOpenPdbNormalRestricted(conName);

            logger.info(lang.entxt("CE_M3", db.getDbStatus(conName).getColumnVal(), conName));
            logger.info(lang.entxt("CE_M4" , db.getDbOpenMode(conName).getColumnVal(), conName));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        logger.info(lang.txt("END"));
    }

    /**
     * Picks how the container is left after fixups. PDB$SEED is restarted READ_ONLY. Patching in
     * normal mode leaves it as is, with the CE_M6 state. If MAKE_PDBS_AVAILABLE is set, restricted
     * mode is cleared without a restart (CE_M6). Otherwise it is restarted restricted (CE_M7).
     * CDB$ROOT returns before any of this.
     */
    private void openPdbAfterPostFixUps(){
        logger.info(lang.txt("START"));
        if (conName.equals("CDB$ROOT")) return;
        try{
            Database db = Database.useSmartDB(logger, uc, stage);
            logger.info(lang.entxt("CE_M1", db.getDbStatus(conName).getColumnVal(), conName));
            logger.info(lang.entxt("CE_M2" , db.getDbOpenMode(conName).getColumnVal(), conName));

            // The seed branch returns before the patching and tune checks and saves no
            // pdbupg_state, unlike the other branches.
            if(conName.equals("PDB$SEED")){
                db.shutDownDatabase(conName);
                db.dbOpenPDB(DBOpenMode.READ_ONLY, conName);
                return;
            }
            if (uc.isPatchingInNormalMode()) {
                logger.infoBoth("CE_M5", conName);
                saveToConName(conName, ContextValues.pdbupg_state, lang.txt("CE_M6"));
                return;
            }

            // Only the presence of the tune setting matters; its string value is not read.
            Optional<String> pdbsAvailableOpc = uc.getTuneSetting(TuneSetting.MAKE_PDBS_AVAILABLE);
            if (pdbsAvailableOpc.isPresent()) {
                logger.infoBoth("CE_M5", conName);
                DBUtils.clearRestrictedModeFromPDB(uc, conName, stage, logger);
                saveToConName(conName, ContextValues.pdbupg_state, lang.txt("CE_M6"));
            } else {
                db.shutDownDatabase(conName);
                db.dbOpenPdbNormalRestricted(conName);
                saveToConName(conName, ContextValues.pdbupg_state, lang.txt("CE_M7"));
                logger.info(lang.entxt("CE_M3", db.getDbStatus(conName).getColumnVal(), conName));
                logger.info(lang.entxt("CE_M4" , db.getDbOpenMode(conName).getColumnVal(), conName));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        logger.info(lang.txt("END"));
    }

    /**
     * Returns the list stored under fix_ups_list, or an empty immutable list when none is stored;
     * a stored empty list comes back as it is, and execute treats both cases alike.
     */
    private List<FxEntry<Stage>> getFixUpsForContainer() {
        logger.info(lang.entxt("START"));
        Optional<List<FxEntry<Stage>>> opcEntries = getFromConName(conName,
                ContextValues.fix_ups_list);
        if (!opcEntries.isPresent()) {
            logger.info(lang.entxt("DUT_M3", conName));
            return Collections.emptyList();
        }
        List<FxEntry<Stage>> postFixUps = opcEntries.get();
        logger.info(lang.entxt("FTM_M20", conName, postFixUps.size()));
        logger.info(lang.entxt("END"));
        return postFixUps;
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        lcr.stopNow();
        lfr.stopNow();
        logger.info(lang.entxt("END"));
    }
}
