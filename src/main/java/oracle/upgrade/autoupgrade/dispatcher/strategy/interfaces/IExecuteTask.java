/*
 * Contract that lets Context run any job strategy through one exec call.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public interface IExecuteTask {
	
	public void exec() throws AutoUpgException;

}
