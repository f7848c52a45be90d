package oracle.upgrade.autoupgrade.jobManager;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * What the job monitor knows of the job of one database: whether its failure was reported,
 * whether its end was told, and whether its restore was started.
 *
 * @param <CONFIG> the configuration type
 * @param <STAGE>  the stage enum
 * @param <JOB>    the job type
 */
public class MonitorState<CONFIG extends CommonConfig, STAGE extends Enum<STAGE>, JOB extends CommonJob<STAGE, ?, JOB>> {

    private final CONFIG config;
    private final UpgLogger logger;
    private boolean errorReported = false;
    private boolean doneReported = false;
    private boolean restoreInitiated = false;

    public MonitorState(final CONFIG config, final UpgLogger logger) {
        this.config = config;
        this.logger = logger;
    }

    public CONFIG getConfig() {
        return config;
    }

    /**
     * A job running again (resumed or restored) may fail and end again, so both are told again.
     */
    public synchronized void update(final JOB job) {
        // Only RUNNING resets the flags; the restore flag is kept until it is set again.
        if (job.getStatus() == Status.RUNNING) {
            errorReported = false;
            doneReported = false;
        }
    }

    /**
     * @return true when the failure was not reported before
     */
    public synchronized boolean setErrorReported() {
        // Test and set under the lock: of two threads reporting the same failure, only one gets
        // true. After update sees RUNNING, the next call returns true again.
        final boolean first = !errorReported;
        errorReported = true;
        return first;
    }

    /**
     * @return true when the end was not told before
     */
    public synchronized boolean setDoneReported() {
        final boolean first = !doneReported;
        doneReported = true;
        return first;
    }

    public synchronized boolean isRestoring() {
        return restoreInitiated;
    }

    public synchronized void setRestoreInitiated(final boolean restoreInitiated) {
        // The change is logged before it is applied, with the database's SID.
        logger.info(Language.getInstance().entxt("JM_RESTORE_INITIATED", config.getSid(), restoreInitiated));
        this.restoreInitiated = restoreInitiated;
    }
}
