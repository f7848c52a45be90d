/*
 * For a distributed upgrade, the distributed orchestrator runs first. In-place CDB upgrades then
 * upgrade their PDBs through the SmartUpgOrchestrator. Optional per-PDB post checks and fixups
 * follow, then statistics reports and the after action. PDBs are opened on a background future
 * while remote logs are copied and the summary is written; the stage then waits for it, validates
 * PDB status, applies PDB parameters and runs root-only fixups. stopNow sets a flag that is
 * checked once, right after the PDB upgrades.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import oracle.commons.pojo.tracing.Status;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dbchecks.pc.ContainerExecutor;
import oracle.upgrade.autoupgrade.dbupgrade.UpgSummaryGenerator;
import oracle.upgrade.autoupgrade.dbupgrade.smart.SmartUpgOrchestrator;
import oracle.upgrade.autoupgrade.ddbu.DistributedUpgradeOrchestrator;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.postupgrade.SetPdbSpecificParameters;
import oracle.upgrade.autoupgrade.sysupdates.steps.RootOnlyFixups;
import oracle.upgrade.autoupgrade.sysupdates.steps.ValidatePdbStatus;
import oracle.upgrade.autoupgrade.upgStat.StatReport;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.rollback.fs.CopyRemoteLogs;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionUtils;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs the PDB upgrades and the steps that follow them.
 */
public class ExecutePdbUpg extends BackBone implements AutoUpgAction {

  private final Language lang = Language.getInstance();
  private final SmartUpgOrchestrator smartUpgOrchestrator;
  private final UpgLogger logger;
  private final UpgradeConfig uc;
  /**
   * Written by stopNow and read by executeStage; volatile makes the write visible to the stage
   * thread.
   */
  private volatile boolean stageAbort = false;

  public ExecutePdbUpg(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
    super(jobId);
    this.logger = logger;
    this.uc = uc;
    smartUpgOrchestrator = SmartUpgOrchestrator.newInstance(jobId, uc, logger);
  }

  @Override
  public boolean executeStage() throws AutoUpgException {
    logger.info(lang.entxt("START"));
    if (UpgradeUtilities.isDistributedUpgrade(uc)) {
      logger.info(lang.entxt("EPU_M1"));
      DistributedUpgradeOrchestrator.newInstance(getJob().getJobId(), uc, logger).execute();
    }
    // Progress goes to 1 percent before the PDB upgrades and to 100 only after every later step
    // has returned.
    progress.updateProgressPercentage(1);
    // PDBs are upgraded here only where DBUPGRADE upgraded CDB$ROOT alone; a non-CDB has none to
    // upgrade, and its after action, statistics and summary follow its upgrade
    if (uc.getWorkOption().isInPlaceUpgrade() && uc.isCdb()) {
      smartUpgOrchestrator.executePdbUpgrades();
    }
    // This is the only abort check, so a stop that arrives after it lets the remaining steps run
    // to the end.
    if (stageAbort) {
      throw new JobAbortRequest();
    }
    // Proactive fixups: the post checks and fixups of each PDB run as soon as the PDBs are upgraded
    if (uc.getWorkOption().isProactiveFixups()) {
      // The PDBs are processed one after another, each with its own ContainerExecutor.
      uc.getPdbNamesList(Stage.PDBSUPG).forEach(conName -> new ContainerExecutor(conName, uc, logger, getJob().getJobId()).execute());
    }
    final StatReport statReport = new StatReport(getJob(), logger);
    statReport.createReports();
    //Complete the after action procedure of PreUpgrade/PostUpgrade
    ActionUtils.execute(uc, logger, RollBackList.AFTER_ACTION_CALLED.name(), this::addJobContext);
    // The PDBs start opening here, so opening overlaps with the log copy and the summary.
    final CompletableFuture<Void> run = openPDBs();
    if (UpgradeUtilities.isDistributedUpgrade(uc)) {
      logger.info(lang.entxt("EPU_M2"));
     // copy the log file
      final CopyRemoteLogs copyRemoteLogs = CopyRemoteLogs.newSuccessInstance(uc, logger, getJob().getJobId());
      copyRemoteLogs.runStep();
    }

    createUpgSummary();
    // wait for the PDBs to be opened before continuing
    try { run.get();} catch (InterruptedException e) {Thread.currentThread().interrupt();} catch (ExecutionException e) {logger.warn(e.getMessage(), e);}
    new ValidatePdbStatus(uc,logger,getJob()).executeStep();
    // PDB-specific parameters are applied only when the after-upgrade pfile setting is not N/A,
    // compared ignoring case.
    if (!uc.getLocalAddAfterUpgradePFile().equalsIgnoreCase("N/A")) {
      new SetPdbSpecificParameters(uc,logger,job).executeStep();
    }
    final RootOnlyFixups rootFixups = new RootOnlyFixups(uc,logger,getJob());
    rootFixups.execute();
    progress.updateProgressPercentage(100);
    logger.info(lang.entxt("END"));
    return true;
  }

  /**
   * Does nothing when the MAKE_PDBS_AVAILABLE tune setting is present. Otherwise it opens in final
   * mode, in parallel, each PDB that has a recorded container status other than ERROR. For
   * example, with PDB1 FINISHED, PDB2 ERROR and PDB3 with no status, only PDB1 is opened. If any
   * open fails, join throws, and the returned future completes exceptionally.
   */
  private CompletableFuture<Void> openPDBs() {
    return CompletableFuture.runAsync(()-> {
      if (uc.getTuneSetting(TuneSetting.MAKE_PDBS_AVAILABLE).isPresent()) {
        return;
      }
      logger.info(lang.entxt("EPU_M3"));
      final List<CompletableFuture<Void>> pdbOps = new ArrayList<>();

      for (final String conName : uc.getPdbNamesList(Stage.PDBSUPG)) {
        final Optional<Status> opcStatus = getFromConName(conName, ContextValues.container_status);
        if (!opcStatus.isPresent()) {
          continue;
        }
        final Status status = opcStatus.get();
        if (status == Status.ERROR) {
          continue;
        }
        pdbOps.add(CompletableFuture.runAsync(() -> DBUtils.openPDBInFinalMode(conName, uc, Stage.PDBSUPG, logger)));
      }
      CompletableFuture.allOf(pdbOps.toArray(new CompletableFuture[0])).join();
    });
  }

  /**
   * Sets the job message before generating the upgrade summary, so the message shows while the
   * summary is being created.
   */
  private void createUpgSummary() {
    logger.info(lang.entxt("START"));
    updateMessage(lang.entxt("USG_MX1"));
    final UpgSummaryGenerator summaryGenerator = new UpgSummaryGenerator(uc, getJob().getJobId(), logger);
    summaryGenerator.create();
    logger.info(lang.entxt("END"));
  }

  @Override
  public void stopNow() {
    logger.info(lang.entxt("START"));
    // The flag is set before the orchestrator is stopped, so executeStage cannot pass its check
    // once the stop has been passed on.
    this.stageAbort = true;
    smartUpgOrchestrator.stopNow();
    logger.info(lang.entxt("END"));
  }
}
