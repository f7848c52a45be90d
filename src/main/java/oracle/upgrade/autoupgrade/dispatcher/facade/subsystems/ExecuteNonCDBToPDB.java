/*
 * Runs the non-CDB to PDB conversion stage through a NonCDBToPDB. That object is built inside
 * executeStage, so a stopNow before then does nothing. Errors are normalised on the way out: an
 * IllegalStateException becomes UPG3000, and an AutoUpgException is logged and rethrown.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDB;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ExecuteNonCDBToPDB extends BackBone implements AutoUpgAction {
  private final Language lang = Language.getInstance();

  private final UpgradeConfig uc;
  private final Stage stage;
  private final UpgLogger logger;
  private final int jobId;
  
  private NonCDBToPDB nonCDBToPDB;
  
  public ExecuteNonCDBToPDB(final UpgradeConfig uc, final Stage stage, final UpgLogger logger, final int jobId) {
    super(jobId);
    this.uc = uc;
    this.stage = stage;
    this.logger = logger;
    this.jobId = jobId;
  }

  @Override
  public boolean executeStage() throws CommonException {
    try {
      try {
        // The inner catch converts a constructor failure to an AutoUpgException, which the outer
        // catch then logs and rethrows like any other AutoUpgException.
        nonCDBToPDB = new NonCDBToPDB(uc, stage, logger, jobId);
      }
      catch (CommonException e) {
        throw AutoUpgException.convertToUpgrade(e);
      }
      // RUNNING is recorded with the SID before the conversion starts. FINISHED and the success
      // progress are recorded only if the conversion returns normally.
      updateAllFields(stage, Operation.EXECUTING, Status.RUNNING, uc.getSID());
      logger.info(lang.entxt("STARTING_NONCDB"));
      nonCDBToPDB.executeNonCDBToPDB();
      updateAllFields(stage, Operation.EXECUTING, Status.FINISHED, uc.getSID());
      progress.updateProgressStatusSuccess();
    }
    catch (IllegalStateException e) {
      // An IllegalStateException raised anywhere in the stage is wrapped as UPG3000 and not logged
      // here.
      throw new UPG3000(e);
    }
    catch (AutoUpgException e) {
      logger.error(lang.entxt("FINISH_NONCDB_ERROR", e.toString()), e,
          lang.txt("FINISH_NONCDB_ERROR", e.toString()));
      throw e;
    }
    logger.info(lang.entxt("FINISH_NONCDB_SUCCESSFULLY"));
    return true;
  }

  @Override
  public void stopNow() {
    // The converter is null until executeStage builds it, so an early stop is ignored.
    if (nonCDBToPDB != null) {
      nonCDBToPDB.stopNow();
    }
  }
}
