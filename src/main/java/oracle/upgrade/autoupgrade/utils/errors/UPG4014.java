/*
 * Abort error, built without details, for a source database that lacks local undo and is not open
 * read only.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The source database does not use local undo and is not open read only. Open it read only to clone it")
public class UPG4014 extends AutoUpgAbortException {

    public UPG4014() {
        super(null, null, null);
    }
}
