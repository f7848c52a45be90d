/*
 * Runs the fixup stage of an upgrade job, in its pre or post form depending on whether the stage
 * is a pre stage. The constructor builds a fixup controller, a checks controller and a JQPManager
 * that all share one IDbiUtils state object. executeStage_ runs the fixups, writes their reports
 * and reruns the checks. In the pre phase it also writes the recheck report and creates an invalid
 * object table per container. Its finally block undoes the JQPManager parameter change, writes
 * progress and leaves the database in the state the deploy mode needs. stopNow sets a flag that
 * executeStage_ checks after each long phase, turning a stop into a JobAbortRequest.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.helpers.StageUtilities;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dbchecks.ReportAssistant;
import oracle.upgrade.autoupgrade.dbchecks.standard.checks.ChecksController;
import oracle.upgrade.autoupgrade.dbchecks.standard.fixups.FixUpsController;
import oracle.upgrade.autoupgrade.dbchecks.standard.fixups.JQPManager;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.postupgrade.RaiseCompatible;
import oracle.upgrade.autoupgrade.sysupdates.steps.RootOnlyFixups;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1322;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.io.DbCreateSpFile;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ExecuteFixUps extends BackBone implements AutoUpgAction {
  private final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private final Stage stage;
  private final Database database;
  private final FixUpsController<UpgradeConfig, Stage, ContextValues, UpgradeJob> fixUpsController;
  private final ChecksController<UpgradeConfig, Stage, ContextValues, UpgradeJob> checksController;
  private final JQPManager<?,?,?> jqpManager;
  /**
   * Set by stopNow and read by executeStage_ only after the fixups and after the rechecks, so a
   * stop takes effect once the running controller returns.
   */
  private boolean interruptedExternally = false;

  public ExecuteFixUps(final UpgradeConfig uc, final int jobId, final UpgLogger logger, final Stage stage) {
    super(jobId);
    this.uc = uc;
    this.logger = logger;
    this.stage = stage;
    this.database = Database.useSmartDB(logger, uc, stage);
    // One state object is shared by the fixup controller, the checks controller and the
    // JQPManager, so all three see the same job state.
    final IDbiUtils<UpgradeConfig, Stage, ContextValues, UpgradeJob> dbiUtils = StateUtils.newInstance(getJob(), uc, stage, logger);
    // A pre stage gets pre instances of both controllers; every other stage gets post instances.
    if (stage.isPre()) {
      this.fixUpsController = FixUpsController.newPreInstance(uc, job, dbiUtils, logger);
      this.checksController = ChecksController.newPreFxInstance(uc, job, dbiUtils, logger);
    }
    else {
      this.fixUpsController = FixUpsController.newPostInstance(uc, job, dbiUtils, logger);
      this.checksController = ChecksController.newPostFxInstance(uc, job, dbiUtils, logger);
    }
    this.jqpManager = new JQPManager<>(uc, getJob(), dbiUtils, logger);
    // A missing target home only produces a warning on the console and in the log; construction
    // still completes.
    if(!Utilities.isTargetHomeAvailable(uc)) {
      StdUtil.println(lang.txt("TOH_NOT_SPECIFIED",BootSettingConstants.UTILITY_NAME));
      logger.warn(lang.entxt("TOH_NOT_SPECIFIED",BootSettingConstants.UTILITY_NAME));
    }
  }

  @Override
  public boolean executeStage() throws AutoUpgException {
    try {
      // Any CommonException from the stage body is rethrown as an AutoUpgException, the type this
      // method declares.
      return executeStage_();
    }
    catch (CommonException e) {
      throw AutoUpgException.convertToUpgrade(e);
    }
  }

  private boolean executeStage_() throws CommonException{
    logger.info(lang.entxt("START"));
    try {
      if (stage.isPre()) {
        // The parameter is changed only in the pre phase, and the matching resetParameter sits in
        // the finally block so the change is undone even when a fixup throws.
        jqpManager.updateParameter();
      }
      fixUpsController.executeFixUps();
      if (interruptedExternally) {
        throw new JobAbortRequest();
      }
      // Root-only fixups run here only in the post phase and only when the upgrade is not
      // distributed.
      if (!UpgradeUtilities.isDistributedUpgrade(uc) && stage.isPost()) {
        final RootOnlyFixups rootFixups = new RootOnlyFixups(uc, logger, getJob());
        rootFixups.execute();
      }
      fixUpsExecutionReports();
      // The cache is marked before the checks controller starts, so the rerun of the checks
      // happens with the marker already saved.
      saveToCache(ContextValues.prechecks_reexecution, "Yes");
      checksController.executeChecksAfterFixUps();
      if (interruptedExternally) {
        throw new JobAbortRequest();
      }

      // The post phase returns from inside the try, so the finally block still runs but the END
      // log, the runtime failure evaluation and the final progress update below are skipped. With
      // no fixup errors, progress is marked successful. With 3 errors in POSTFIXUPS deploy mode,
      // UPG1322 is thrown carrying the count 3. In any other deploy mode it returns true without
      // marking success.
      if (stage.isPost()) {
        if (fixUpsController.getExecErrorsFixup().isEmpty()) {
          progress.updateProgressStatusSuccess();
          return true;
        }
        if (UpgradeSettings.getInstance().getDepMode() == DeployMode.POSTFIXUPS) {
          throw new UPG1322(lang.entxt("EF_MX2", fixUpsController.getExecErrorsFixup().size()));
        }
        return true;
      }
      // Only the pre phase reaches this point.
      checksReExecutionReport();
      // One invalid object table is created for each container name that StateUtils derives for
      // this stage.
      for (final String conName : StateUtils.ucToConNames(uc, stage)) {
        database.createInvalidObjectTable(conName, stage);
      }
    }
    finally {
      if (stage.isPre()) {
        jqpManager.resetParameter();
      }
      progress.writeProgressJsonFile();
      // For a CDB in FIXUPS deploy mode the PDBs are reopened with Stage.PREFIXUPS, whatever the
      // current stage is.
      if (uc.isCdb() && UpgradeSettings.getInstance().getDepMode() == DeployMode.FIXUPS) {
        // Make sure the PDBs are left open in their final mode
        DBUtils.openPDBsInFinalMode(uc, Stage.PREFIXUPS, logger);
      }
      // If this call throws, its exception replaces any exception already leaving the try block,
      // as Java does for a throw from finally.
      leaveDatabaseInProperState(stage);
    }
    logger.info(lang.entxt("END"));
    // The fixup results are evaluated for runtime failures only after the database has been left
    // in its proper state.
    StageUtilities.evaluateFixupsForRuntimeFailures(fixUpsController,logger);
    progress.updateProgressStatusSuccess();
    return true;
  }

  /**
   * Builds a report assistant from the fixup controller's steady data and results, choosing the
   * pre or post variant by stage, and writes the fixup reports.
   */
  private void fixUpsExecutionReports() throws CommonException {
    logger.info(lang.entxt("START"));
    final ReportAssistant<?, ?>fxAssistant;
    if (stage.isPre()) {
      fxAssistant = ReportAssistant.newPreFixUpsAssistant(fixUpsController.getSteadyData(), fixUpsController.getFixUpsResults(), uc, logger);
    }
    else {
      fxAssistant = ReportAssistant.newPostFixUpsAssistant(fixUpsController.getSteadyData(), fixUpsController.getFixUpsResults(), uc, logger);
    }
    fxAssistant.createFixUpsReports();
    logger.info(lang.entxt("END"));
  }

  /**
   * Builds a report assistant from the checks controller's rerun results and writes the recheck
   * reports; executeStage_ calls it only in the pre phase.
   */
  private void checksReExecutionReport() throws CommonException {
    logger.info(lang.entxt("START"));
    final ReportAssistant<?, ?> fxCheckAssistant;
    if (stage.isPre()) {
      fxCheckAssistant = ReportAssistant.newPreFixUpsAssistant(checksController.getSteadyData(), checksController.getResults(), uc, logger);
    }
    else {
      fxCheckAssistant = ReportAssistant.newPostFixUpsAssistant(checksController.getSteadyData(), checksController.getResults(), uc, logger);
    }
    fxCheckAssistant.createFixUpsCheckReports();
    logger.info(lang.entxt("END"));
  }

  /**
   * Picks the first matching case. Patching in normal mode only reopens PDBs, and only for a CDB.
   * When not upgrading in place, or when the deploy mode is not UPGRADE, it just logs and returns.
   * Otherwise it optionally raises compatible, restarts the database with a new spfile and reopens
   * the PDBs.
   */
  private void leaveDatabaseInProperState(final Stage stage) throws CommonException {
    logger.info(lang.entxt("START"));
    if (uc.isPatchingInNormalMode()) {
      if (uc.isCdb()) {
        logger.info(lang.entxt("EFU_M4"));
        DBUtils.openPDBsInFinalMode(uc, stage, logger);
        logger.info(lang.entxt("END"));
      }
      return;
    }

    if (!uc.getWorkOption().isInPlaceUpgrade()) {
      logger.info(lang.entxt("EFU_M1"));
      return;
    }

    final boolean isUpgradeMode = UpgradeSettings.getInstance().getDepMode() == DeployMode.UPGRADE;
    if (!isUpgradeMode) {
      logger.info(lang.entxt("EFU_M2"));
      return;
    }
    logger.info(lang.entxt("EFU_M3"));
    // This local Database is built against the target home and hides the field of the same name
    // for the rest of the method.
    final Database database = Database.useTarget(logger, uc, stage.name());
    final CheckForErrors checkForErrors = new CheckForErrors(uc.getTargetHome(), uc.getSID(), logger, uc.getIgnoreErrorsAry(), getJob());
    final DbCreateSpFile dbCreateSpFile = new DbCreateSpFile(uc, logger, ExecuteSql.execFromTarget(logger, uc), checkForErrors);
    // Compatible is raised while the database is still open, before the shutdown below.
    if (uc.isRaiseCompatible()) {
      final RaiseCompatible compatible = new RaiseCompatible(uc, logger);
      compatible.raiseCompatible();
    }
    database.shutDownDatabase();
    // The spfile is created between shutdown and open, so the database reopened read write starts
    // with it.
    dbCreateSpFile.createSpfileFromAfterPfile();
    database.openDB(DBStatus.OPEN, DBOpenMode.READ_WRITE);
    if (uc.isCdb()) {
      logger.info(lang.entxt("EFU_M4"));
      DBUtils.openPDBsInFinalMode(uc, stage, logger);
    }
    logger.info(lang.entxt("END"));
  }

  @Override
  public void stopNow() {
    logger.info(lang.entxt("START"));
    this.interruptedExternally = true;
    fixUpsController.stopNow();
    // Both controllers are stopped after the flag is set, so executeStage_ raises JobAbortRequest
    // at its next check.
    if (this.checksController!=null) {
      this.checksController.stopNow();
    }
    logger.info(lang.entxt("END"));
  }
}
