/*
 * Undoes the file-system and configuration changes of a job once a restore has run. runStep builds
 * a fixed queue of eight RestoreStep objects, each given the job id, the upgrade config and the
 * logger. It then runs them one after another. It logs how many steps there are and, when all have
 * finished, records a final detail message. The only state the steps share is the config and job
 * id passed to each.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.rollback.fs.CopyRemoteLogs;
import oracle.upgrade.autoupgrade.utils.rollback.fs.DropInitFiles;
import oracle.upgrade.autoupgrade.utils.rollback.fs.RemoveFinalSpfile;
import oracle.upgrade.autoupgrade.utils.rollback.fs.RemoveRemoteFiles;
import oracle.upgrade.autoupgrade.utils.rollback.fs.RestoreSpFiles;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UndoFsChanges;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UseOriginalSPFile;
import oracle.upgrade.autoupgrade.utils.rollback.fs.WalletRemoval;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class PostRestore extends BackBone implements RestoreStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

	public PostRestore(int jobId, UpgradeConfig uc, UpgLogger logger) {
		super(jobId);
		this.uc = uc;
		this.logger = logger;
	}

	@Override
    public void runStep() throws CommonException {
        logger.info(lang.entxt("PR_M1", getJob().getJobId()));
        // steps are run in the order listed here
        Queue<RestoreStep> fsChanges = new LinkedList<>(
                Arrays.<RestoreStep>asList(
                        new WalletRemoval(uc,logger,getJob().getJobId()),
                        new RemoveFinalSpfile(uc,logger,getJob().getJobId()),
                        new DropInitFiles(uc,logger,getJob().getJobId()),
                        new UndoFsChanges(uc,logger,getJob().getJobId()),
                        CopyRemoteLogs.newRestoreInstance(uc,logger,getJob().getJobId()),
                        new RemoveRemoteFiles(uc,logger,getJob().getJobId()),
                        new RestoreSpFiles(uc,logger,getJob().getJobId()),
                        new UseOriginalSPFile(uc,logger)));
        // The size is always eight here, because the queue is built from a fixed list just above.
        logger.info(lang.entxt("PR_M2",fsChanges.size(),getJob().getJobId()));
        // The queue is drained front to back, so the steps run in list order. If a step throws,
        // the exception leaves runStep at once: later steps are skipped and the PR_M5 detail
        // message is not written.
        while (!fsChanges.isEmpty()) {
			RestoreStep step = fsChanges.remove();
			step.runStep();
        }

        // Reached only when every step has returned normally.
        updateDetails(lang.entxt("PR_M5", getJob().getJobId()));
    }
}
