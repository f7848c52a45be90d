package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.processes.Stoppable;

/**
 * The work of a stage of an upgrade job.
 */
public interface AutoUpgAction extends Stoppable {

    /**
     * @return true when the stage succeeded
     * @throws CommonException when the stage fails
     */
    boolean executeStage() throws CommonException;
}
