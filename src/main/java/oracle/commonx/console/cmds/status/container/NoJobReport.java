package oracle.commonx.console.cmds.status.container;

import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;

/**
 * The answer to a status report of a job that does not exist.
 */
public class NoJobReport implements IReport {

    private final int jobId;

    public NoJobReport(final int jobId) {
        this.jobId = jobId;
    }

    @Override
    public String report() {
        // Built from the id asked for alone; the job is not looked up.
        return Language.getInstance().txt("CSJS_M1", jobId);
    }
}
