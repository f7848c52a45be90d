/*
 * Creates a GRP for the job through UpgradeGrp, targeting CDB$ROOT for a CDB and the SID
 * otherwise. Progress is tracked in a SimpleState stored under that container. stopNow passes a
 * stop to UpgradeGrp through killSwitch.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.SimpleState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.UpgradeGrp;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Dispatcher Job for GRP
 */
public class ExecuteGRP extends BackBone implements AutoUpgAction{
  
  private final UpgradeGrp grp;
  private final String conn;
  
  public ExecuteGRP(UpgradeConfig uc, UpgLogger logger, int jobId) {
    super(jobId);
    grp = new UpgradeGrp(uc,logger,getJob(),true);
    // The container name decides both where the GRP is created and which context entry holds the
    // progress state.
    conn = uc.isCdb()?"CDB$ROOT":uc.getSID();
  }
  
  @Override
  public boolean executeStage() throws AutoUpgException {
    final SimpleState state = SimpleState.newInstance();
    // The state is stored under the container before any update, so progress set through it is
    // visible from that context entry.
    saveToConName(conn, ContextValues.progress_grp, state);
    updateAllFields(Stage.GRP, Operation.EXECUTING, Status.RUNNING, "");
    // Progress moves from 10 to 100 only if createGRP returns; on failure it stays at 10 and the
    // FINISHED status is never recorded.
    state.updateProgress(10);
    try {
      grp.createGRP(conn);
    } catch (CommonException e) {
      throw AutoUpgException.convertToUpgrade(e);
    }
    state.updateProgress(100);
    updateAllFields(Stage.GRP, Operation.EXECUTING, Status.FINISHED, "");
    return true;
  }
  
  /**
   * Forwards a stop request to the UpgradeGrp; stopNow uses it.
   */
  public void killSwitch() {
    grp.killSwitch();
  }

  @Override
  public void stopNow() {
    killSwitch();
  }
}
