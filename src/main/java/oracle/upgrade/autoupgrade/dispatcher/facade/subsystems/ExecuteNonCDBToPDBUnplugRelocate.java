/*
 * Runs the non-CDB to PDB stage through a NonCDBToPDBRelocator, recording status and a progress
 * event as it starts and finishes. The relocator is built inside executeStage, so a stop before
 * then does nothing. An IllegalStateException becomes UPG3000. An AutoUpgException is logged and
 * rethrown. Any other CommonException passes through without being logged here.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBRelocator;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ExecuteNonCDBToPDBUnplugRelocate extends BackBone implements AutoUpgAction {
  private final Language lang = Language.getInstance();

  private final UpgradeConfig uc;
  private final Stage stage;
  private final UpgLogger logger;
  private final int jobId;

  private NonCDBToPDBRelocator nonCDBToPDBs;

  public ExecuteNonCDBToPDBUnplugRelocate(final UpgradeConfig uc, final Stage stage, final UpgLogger logger, final int jobId) {
    super(jobId);
    this.uc = uc;
    this.stage = stage;
    this.logger = logger;
    this.jobId = jobId;
  }

  @Override
  public boolean executeStage() throws CommonException {
    try {
      nonCDBToPDBs = new NonCDBToPDBRelocator(uc, stage, logger, jobId);
      // The RUNNING status and the start event are recorded only after the relocator has been
      // built, so a construction failure records neither.
      updateStatus(Status.RUNNING);
      logger.info(lang.entxt("STARTING_NONCDB"));
      progress.addProgressEvent(CommonProgressStatus.RUNNING, lang.entxt("STARTING_NONCDB"));
      nonCDBToPDBs.executeNonCDBToPDBs();
      // FINISHED and the success progress are recorded only if executeNonCDBToPDBs returns
      // normally.
      updateStatus(Status.FINISHED);
      progress.updateProgressStatusSuccess();
    }
    catch (IllegalStateException e) {
      // An IllegalStateException is wrapped as UPG3000 without being logged here.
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
    // The relocator is null until executeStage builds it, so an early stop is ignored.
    if (nonCDBToPDBs != null) {
      nonCDBToPDBs.stopNow();
    }
  }
}
