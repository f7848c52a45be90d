/*
 * Analyze-only job strategy: it records the job id in BackBone and builds an ExecutionWrapper and
 * a DeployExecuteHelper over a queue holding just the PRECHECKS stage. exec hands that queue to
 * executeAnalyze. killJob goes to the same helper that exec uses.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DeployExecuteHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class AnalyzeDBS extends BackBone implements IExecuteTask {

	private UpgradeConfig uc;
	private UpgLogger logger;
	private AutoUpgChecks auto = null;

	private ExecutionWrapper wrapper = null;
	private ManageStatus manageStatus = null;
	DeployExecuteHelper dpe = null;
	private Queue<String> queue = new LinkedList<>();

	public AnalyzeDBS(UpgradeConfig uc, int jobId, UpgLogger logger,
			AutoUpgChecks auto) {
		/* Keep JobId in BackBone */
		setJobId(jobId);
		this.uc = uc;
		this.logger = logger;
		this.auto = auto;
		this.manageStatus = auto.getManageStatus();
		/*
		 * Initialize execution wrapper.
		 */
		this.wrapper = new ExecutionWrapper(uc, logger, jobId, auto, true);
		queue.addAll(Arrays.asList(new String[] { Stage.PRECHECKS.toString() }));
		// The helper receives the same queue object, already filled, so the stage list must be
		// complete before this line.
		dpe = new DeployExecuteHelper(uc, jobId, logger, queue, wrapper,
				manageStatus);
	}

	@Override
	public void exec() throws AutoUpgException {
		dpe.executeAnalyze();
	}

	public void killJob() throws AutoUpgException {
		dpe.killStage();
	}

}
