/*
 * Error for a database not ready for flashback: it is not mounted, or a CDB flashback runs outside
 * its root.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The database is not ready to be flashed back to the guaranteed restore point: it must be mounted, and in a CDB the flashback must run in CDB$ROOT")
public class GRP104 extends CommonException {

    public GRP104() {
        super(null, null, null);
    }
}
