/*
 * Contract for one post-upgrade step, which PostActions executes and whose message and details it
 * reports.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.commons.utils.errors.CommonException;

public interface PostUpgradeStep {

    void executeStep() throws CommonException;

    String getMessage();

    String getDetails();

    String getENDetails();
}
