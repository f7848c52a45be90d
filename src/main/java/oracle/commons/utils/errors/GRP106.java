/*
 * Error for a database not in ARCHIVELOG mode; getMessage appends the caller's custom text after
 * the fixed message.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The database is not in ARCHIVELOG mode, so a guaranteed restore point cannot be created")
public class GRP106 extends CommonException {

    public GRP106(final String customMsg) {
        super(null, null, customMsg);
    }
}
