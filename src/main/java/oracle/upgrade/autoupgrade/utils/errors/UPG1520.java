package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * values: the log of the post-upgrade steps.
 */
@AutoUpgExceptionMsg(msg = "The post-upgrade steps of the database failed; see {0}")
public class UPG1520 extends AutoUpgRerunException {

    /**
     * The log path fills {0}; a log path P gives "...failed; see P".
     */
    public UPG1520(final String log) {
        super(new Object[]{log});
    }
}
