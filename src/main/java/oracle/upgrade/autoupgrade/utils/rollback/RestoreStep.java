/*
 * One restore action that runRestoreStep-style callers run through runStep, which may throw
 * CommonException.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import oracle.commons.utils.errors.CommonException;

public interface RestoreStep {

    void runStep() throws CommonException;
}
