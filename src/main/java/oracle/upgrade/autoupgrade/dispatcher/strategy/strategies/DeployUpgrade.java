/*
 * Upgrade job strategy for the second half of a deployment. The queue holds DBUPGRADE, POSTCHECKS
 * and POSTFIXUPS and is shared by an ExecutionWrapper and a DeployExecuteHelper. exec runs it
 * through executeDeployUpgrade with the UPGRADE label, and killJob stops the helper's stage.
 * Together with DeployFixUps it spans the DeployDBS list except GRP, DRAIN and POSTUPGRADE.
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

public class DeployUpgrade extends BackBone implements IExecuteTask {
	private UpgradeConfig uc;
	private UpgLogger logger;
	private boolean isFirstExecution = true;
	private Queue<String> queue = new LinkedList<>();
	private AutoUpgChecks auto = null;
	private ManageStatus manageStatus = null;
	private AutoUpgrade autoUpgrade = null;
	private int jobId;
	private ExecutionWrapper wrapper = null;
	DeployExecuteHelper dpe = null;

	public DeployUpgrade(UpgradeConfig uc, int jobId, UpgLogger logger,
			boolean isFirstExecution, AutoUpgChecks auto,
			AutoUpgrade autoUpgrade) {
		/* Initialize jobId in BackBone */
		setJobId(jobId);
		this.uc = uc;
		this.jobId = jobId;
		this.logger = logger;
		this.isFirstExecution = isFirstExecution;
		this.auto = auto;
		this.manageStatus = auto.getManageStatus();
		// The AutoUpgrade instance is kept in a field and also handed to the wrapper below.
		this.autoUpgrade = autoUpgrade;
		queue.addAll(Arrays.asList(new String[] { Stage.DBUPGRADE.toString(),
				Stage.POSTCHECKS.toString(), Stage.POSTFIXUPS.toString() }));
		// As in DeployFixUps, the wrapper always gets true, while isFirstExecution goes only to
		// executeDeployUpgrade.
		wrapper = new ExecutionWrapper(uc, logger, jobId, auto, queue, true,
				autoUpgrade);
		dpe = new DeployExecuteHelper(uc, jobId, logger, queue, wrapper,
				manageStatus);
	}

	@Override
	public void exec() throws AutoUpgException {
		// Receives the caller's isFirstExecution together with the UPGRADE label.
		dpe.executeDeployUpgrade(isFirstExecution, "UPGRADE");
	}

	public void killJob() throws AutoUpgException {
		dpe.killStage();
	}
}
