/*
 * Adapts a post-upgrade step to run as a conversion task, showing the step's message first and
 * logging its English details afterwards.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.commons.utils.errors.CommonException;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;

/**
 * Runs a post-upgrade step as a task of the conversion.
 */
public class PostUpgradeWrap extends AbstractNonCDBToPDB {

    private final PostUpgradeStep step;

    public PostUpgradeWrap(NonCDBToPDBProperties nonCDBToPDBProperties, PostUpgradeStep step) {
        super(nonCDBToPDBProperties);
        this.step = step;
    }

    @Override
    public void action() throws CommonException {
        updateMessage(step.getMessage());
        // A failure thrown here leaves action at once, so the details are logged only after the
        // step has completed.
        step.executeStep();
        upgLogger.info(step.getENDetails());
    }
}
