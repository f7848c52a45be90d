/*
 * Abort error with no arguments, for a missing OPTIMIZER_FEATURES_ENABLE value.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg( msg="The special value of parameter OPTIMIZER_FEATURES_ENABLE is missing")
public class UPG1007 extends AutoUpgAbortException
{}
