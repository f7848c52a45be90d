/*
 * Error for a failure to use the TDE master key in a PDB, keeping the cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Using the TDE master key in the PDB failed")
public class TDE107 extends CommonException {

    public TDE107(final Throwable cause) {
        super(cause, null, null);
    }
}
