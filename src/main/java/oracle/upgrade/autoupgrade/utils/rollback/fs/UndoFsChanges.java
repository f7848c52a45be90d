/*
 * Replays the undo actions recorded in the job's undo container. For each group key it runs every
 * Undoable in the group's list: a remote one is wrapped in a ClusterExecutable with the config,
 * and a local one in a LocalExecutable. Groups run in the iteration order of the returned map, and
 * actions run in list order within a group. An AutoUpgException from one action is logged as an
 * error and the next action still runs.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.util.List;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.factory.ClusterExecutable;
import oracle.upgrade.autoupgrade.utils.rollback.factory.Executable;
import oracle.upgrade.autoupgrade.utils.rollback.factory.LocalExecutable;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class UndoFsChanges extends BackBone implements RestoreStep {
    protected final Language lang = Language.getInstance();
    protected final UpgradeConfig uc;
    protected final UpgLogger logger;

    public UndoFsChanges(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void runStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // The whole container is logged before anything runs, as a record of what is about to be
        // undone.
        logger.info(lang.entxt("UFC_M2", getJob().getJobId(), getJob().getUndoContainer().toString()));
        Map<String, List<Undoable>> undoable = getJob().getUndoContainer().undoActions();
        for (Map.Entry<String, List<Undoable>> entry : undoable.entrySet()) {
            logger.info(lang.entxt("UFC_M1", entry.getKey(), entry.getValue().size()));
            for (Undoable undo : entry.getValue()) {
                Executable executable;
                // Only remote actions get the config, which the cluster wrapper needs to reach
                // other nodes.
                if (undo.isRemote()) {
                    executable = new ClusterExecutable(undo, logger, uc);
                } else {
                    executable = new LocalExecutable(undo, logger);
                }
                try {
                    executable.execute();
                } catch (AutoUpgException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        logger.info(lang.entxt("END"));
    }
}
