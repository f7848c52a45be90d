/*
 * Full deployment job strategy: it picks the ordered stage list for the database edition, fills a
 * queue with it, and shares that queue with an ExecutionWrapper and a DeployExecuteHelper. exec
 * runs the stages through executeStages and passes whether this is the first execution. killJob
 * stops the helper's stage.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DeployExecuteHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.upgrade.commons.pojos.JobState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DeployDBS extends BackBone implements IExecuteTask {

	private UpgradeConfig uc;
	private UpgLogger logger;
	private boolean isFirstExecution = true;
	private Queue<String> queue = new LinkedList<>();
	private List<String> listOfDbs = new ArrayList<>();
	private AutoUpgChecks auto = null;
	private int jobId;
	ExecutionWrapper wrapper = null;
	JobState jbState = null;
	DeployExecuteHelper dpe = null;
	private ManageStatus manageStatus = null;
	private AutoUpgrade autoUpgrade = null;
	Map<String, JobState> jobState;

	public DeployDBS(UpgradeConfig uc, int jobId, UpgLogger logger,
			boolean isFirstExecution, AutoUpgChecks auto,
			AutoUpgrade autoUpgrade) {
		/* Keep JobId in BackBone */
		setJobId(jobId);
		// Runs after setJobId, so BackBone already holds this job's id when getJob is called.
		jobState = this.getJob().getJobState();
		this.uc = uc;
		this.jobId = jobId;
		this.logger = logger;
		this.isFirstExecution = isFirstExecution;
		this.auto = auto;
		this.manageStatus = auto.getManageStatus();
		// Nine stages for editions other than SE, in order from PREUPGRADE to POSTUPGRADE, with
		// GRP placed between PRECHECKS and PREFIXUPS.
		List<String> eeList = Arrays.asList(
				new String[] { Stage.PREUPGRADE.toString(),
						Stage.PRECHECKS.toString(), Stage.GRP.toString(),
						Stage.PREFIXUPS.toString(), Stage.DRAIN.toString(),
						Stage.DBUPGRADE.toString(),
						Stage.POSTCHECKS.toString(),
						Stage.POSTFIXUPS.toString(),
						Stage.POSTUPGRADE.toString() });
		// The SE list is the same sequence without GRP, eight stages in all.
		List<String> seList = Arrays.asList(
				new String[] { Stage.PREUPGRADE.toString(),
						Stage.PRECHECKS.toString(),
						Stage.PREFIXUPS.toString(), Stage.DRAIN.toString(),
						Stage.DBUPGRADE.toString(),
						Stage.POSTCHECKS.toString(),
						Stage.POSTFIXUPS.toString(),
						Stage.POSTUPGRADE.toString() });
		// Only SE_EDITION selects the shorter list; any other edition value, null included, gets
		// the GRP stage.
		if (uc.getDbEdition() == DbEdition.SE_EDITION) {
			logger.info(AppContext.lang.entxt("RJ_JOB_DB_IS_SE"), AppContext.lang.txt("RJ_JOB_DB_IS_SE"));
			queue.addAll(seList);
		} else {
			queue.addAll(eeList);
		}
		/* Initialize execution wrapper. */
		wrapper = new ExecutionWrapper(uc, logger, jobId, auto, queue,
				isFirstExecution, autoUpgrade);
		// The wrapper and the helper share one queue instance, so both see the same stage order.
		dpe = new DeployExecuteHelper(uc, jobId, logger, queue, wrapper,
				manageStatus);
	}

	@Override
	public void exec() throws AutoUpgException {
		dpe.executeStages(isFirstExecution);
	}

	public void killJob() throws AutoUpgException {
		dpe.killStage();
	}

}
