/*
 * No-argument action that may throw AutoUpgException, usable as a lambda.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

@FunctionalInterface
interface ExecHelper2 {

    void apply2() throws AutoUpgException;
}
