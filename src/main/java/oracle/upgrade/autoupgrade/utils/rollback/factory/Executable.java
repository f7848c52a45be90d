package oracle.upgrade.autoupgrade.utils.rollback.factory;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Runs the undo command of a change on the node where the change was made.
 */
public interface Executable {

    /**
     * Throws when the undo command cannot be run or fails.
     */
    void execute() throws AutoUpgException;
}
