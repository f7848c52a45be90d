/*
 * Stage-taking callback whose body may throw AutoUpgException, usable as a lambda.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

@FunctionalInterface
interface ExecHelper<Stage> {

    void apply(Stage stage) throws AutoUpgException;
}
