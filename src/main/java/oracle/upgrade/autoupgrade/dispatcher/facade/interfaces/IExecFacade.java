/*
 * Declares the single entry point that runs one upgrade stage.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.interfaces;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public interface IExecFacade
{
    void executeStage() throws AutoUpgException;
}
