/*
 * Declares an abort exception whose message sits in its AutoUpgExceptionMsg annotation and whose
 * error base, reported through getErrorBase, is the fixed code UPG1319.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import java.io.Serializable;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Loading the current state of the database failed")
public class SteadyDataInitException extends AutoUpgAbortException implements Serializable {

	@Override
	protected String getErrorBase() {
		return "UPG1319";
	}
}
