package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * The work of an upgrade job: the stages of its definition.
 */
public abstract class StandardDispatcher extends AbstractJob {

    /**
     * Subclasses must return the job that the stages of this work belong to.
     */
    @Override
    public abstract UpgradeJob getJob();
}
