/*
 * Holds one IExecuteTask and runs it on demand, so callers can swap strategies at runtime.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class Context {

	private IExecuteTask iExecuteTask; 

	public Context(){}
	
	public void setContext(IExecuteTask iExecuteTask){
		this.iExecuteTask = iExecuteTask;
	}
	
	public IExecuteTask getContext() {
		return this.iExecuteTask;
	}
	
	public void executeCommand() throws AutoUpgException {
		// setContext must be called first; with no task set, this line throws
		// NullPointerException.
		iExecuteTask.exec();
	}
}
