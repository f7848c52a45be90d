/*
 * Fixup job strategy: it queues the three pre-upgrade stages PREUPGRADE, PRECHECKS and PREFIXUPS
 * and wires an ExecutionWrapper and a DeployExecuteHelper around that shared queue. exec runs them
 * through executeFixups under the FIXUPS label. killJob stops the helper's stage.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DeployExecuteHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DeployFixUps extends BackBone implements IExecuteTask {

	private UpgradeConfig uc;
	private UpgLogger logger;
	private boolean isFirstExecution = true;
	private ManageStatus manageStatus = null;
	private Queue<String> queue = new LinkedList<>();
	private AutoUpgChecks auto = null;
	private int jobId;
	private ExecutionWrapper wrapper = null;
	DeployExecuteHelper dpe = null;

	public DeployFixUps(UpgradeConfig uc, int jobId, UpgLogger logger,
			boolean isFirstExecution, AutoUpgChecks auto, AutoUpgrade autoUpgrade) {
		/* Keep JobId in BackBone */
		setJobId(jobId);
		this.uc = uc;
		this.jobId = jobId;
		this.logger = logger;
		this.isFirstExecution = isFirstExecution;
		this.auto = auto;
		this.manageStatus = auto.getManageStatus();
		// The queue stops at PREFIXUPS, the stage just before DRAIN in the full DeployDBS list.
		queue.addAll(Arrays.asList(new String[] { Stage.PREUPGRADE.toString(),
				Stage.PRECHECKS.toString(), Stage.PREFIXUPS.toString() }));
		// The wrapper is always built with true as its first-execution flag; the constructor's
		// isFirstExecution reaches only executeFixups in exec.
		this.wrapper = new ExecutionWrapper(uc, logger, jobId, auto, queue, true,
				autoUpgrade);
		dpe = new DeployExecuteHelper(uc, jobId, logger, queue, wrapper,
				manageStatus);
	}

	@Override
	public void exec() throws AutoUpgException {
		// The flag given here is the caller's, so a resumed run is told it is not the first even
		// though the wrapper was built with true.
		dpe.executeFixups(isFirstExecution, "FIXUPS");
	}

	public void killJob() throws AutoUpgException {
		dpe.killStage();
	}

}
