package oracle.upgrade.commons.pojos;

import oracle.commons.pojo.StageMethods;

/**
 * The outcome of running a check in a container: whether it passed, whether it could run at all,
 * and its result.
 *
 * @param <STAGE> the stage enum of the utility
 */
public class ResultGear<STAGE extends Enum<STAGE> & StageMethods> {

    private final boolean successful;
    private final String conName;
    private final String errorMessage;
    /**
     * Set when the check could not run at all, as opposed to a check that ran and did not pass;
     * getErrorMessage then holds the trace.
     */
    private final boolean executionError;
    private final CheckResult<STAGE> checkResult;
    private final String checkName;

    /**
     * Values are kept as given; this class does not check that successful and executionError
     * agree.
     */
    public ResultGear(final boolean successful, final String conName, final String errorMessage,
            final boolean executionError, final CheckResult<STAGE> checkResult, final String checkName) {
        this.successful = successful;
        this.conName = conName;
        this.errorMessage = errorMessage;
        this.executionError = executionError;
        this.checkResult = checkResult;
        this.checkName = checkName;
    }

    /**
     * @return whether the check passed
     */
    public boolean isSuccessful() {
        return successful;
    }

    public String getConName() {
        return conName;
    }

    /**
     * @return the trace of the failure when the check could not run, else null
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isExecutionError() {
        return executionError;
    }

    public CheckResult<STAGE> getCheckResult() {
        return checkResult;
    }

    public String getCheckName() {
        return checkName;
    }
}
