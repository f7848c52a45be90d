/*
 * Keeps a job's state and tells its observers of each change. Every update method writes fields
 * into the job and ends in setChangedAndNotify, which pulses the job and hands the job to each
 * registered observer. The job monitor, when one exists, and the progress monitor are registered
 * at construction. Context, per-container and cache methods only pass through to the job and
 * notify nobody. Progress reports take a second path through the same Observable: the inner
 * Progress class builds one event, exposes it through getProgressEvent while observers run, then
 * clears it.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;

import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.IBackboneProgress;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.CommonProgressEventType;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.jobManager.monitor.ProgressMonitor;

/**
 * Base of the work done for a job. It changes the job (stage, operation, status, messages and the
 * values the job keeps) and tells the job monitor and the progress monitor of each change.
 *
 * @param <STAGE>   the stage enum of the utility
 * @param <CONTEXT> the enum of the keys of the values a job keeps
 * @param <JOB>     the job type
 */
public abstract class CommonBackBone<STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends Observable {

    /**
     * The job every update writes into; it is also the argument handed to every observer, for
     * plain updates and progress events alike.
     */
    protected final JOB job;

    /**
     * Passed into every progress event that send builds.
     */
    protected final UpgLogger logger;

    /**
     * Progress of the job's stage work; each report goes to the observers as a progress event.
     * Raw, so monitors holding a backbone of any stage type can read its events.
     */
    @SuppressWarnings("rawtypes")
    public final IBackboneProgress progress;

    protected CommonBackBone(final JOB job, final UpgLogger logger) {
        this.job = job;
        this.logger = logger;
        // Progress notifies through this same Observable, so its events reach the same observers
        // that the constructor registers next.
        this.progress = new Progress();
        // The job monitor is optional: with no instance, only the progress monitor listens.
        JobsMonitor.getInstance().ifPresent(this::addObserver);
        addObserver(ProgressMonitor.getInstance());
    }

    public JOB getJob() {
        return job;
    }

    /**
     * All four fields are set before a single notification, so observers never see a half-updated
     * job; the narrower update methods below follow the same rule.
     */
    public void updateAllFields(final STAGE stage, final Operation operation, final Status status, final String message) {
        job.setStage(stage);
        job.setOperation(operation);
        job.setStatus(status);
        job.setMessage(message);
        setChangedAndNotify();
    }

    public void updateOperationAndStatusAndMessage(final Operation operation, final Status status, final String message) {
        job.setOperation(operation);
        job.setStatus(status);
        job.setMessage(message);
        setChangedAndNotify();
    }

    public void updateOperationAndStatus(final Operation operation, final Status status) {
        job.setOperation(operation);
        job.setStatus(status);
        setChangedAndNotify();
    }

    public void updateStatus(final Status status) {
        job.setStatus(status);
        setChangedAndNotify();
    }

    public void updateMessage(final String message) {
        job.setMessage(message);
        setChangedAndNotify();
    }

    public void updateDetails(final String details) {
        job.setDetails(details);
        setChangedAndNotify();
    }

    public void updateMessageAndDetails(final String message, final String details) {
        job.setMessage(message);
        job.setDetails(details);
        setChangedAndNotify();
    }

    /**
     * Marks the job alive and tells the observers.
     */
    public void pulse() {
        setChangedAndNotify();
    }

    /**
     * Every update ends here. setChanged is required because notifyObservers calls no observer
     * unless the object is marked changed, and the mark is cleared after each notification. The
     * job pulse runs before the observers are called.
     */
    public void setChangedAndNotify() {
        job.pulse();
        setChanged();
        notifyObservers(job);
    }

    /**
     * Values are kept per container name inside the job. This and the context, cache and group
     * methods below call no observer.
     */
    public <T> Optional<T> getFromConName(final String conName, final CONTEXT key) {
        return job.getFromDB(conName, key);
    }

    public void saveToConName(final String conName, final CONTEXT key, final Object value) {
        job.saveToDB(conName, key, value);
    }

    public Optional<String> getJobContext(final CONTEXT key) {
        return job.getJobContext(key);
    }

    public Optional<String> getJobContext(final String key) {
        return job.getJobContext(key);
    }

    public void addJobContext(final CONTEXT key, final Object value) {
        job.addJobContext(key, value);
    }

    public void addJobContext(final String key, final Object value) {
        job.addJobContext(key, value);
    }

    public Map<String, String> getFullContext() {
        return job.getFullContext();
    }

    /**
     * Removes by the enum constant's name, so this overload and the String one reach the same
     * entry.
     */
    public void removeJobContext(final CONTEXT key) {
        job.removeJobContext(key.name());
    }

    public void removeJobContext(final String key) {
        job.removeJobContext(key);
    }

    public <T> Optional<T> getFromCache(final CONTEXT key) {
        return job.getFromCache(key);
    }

    public void saveToCache(final CONTEXT key, final Object value) {
        job.saveToCache(key, value);
    }

    public void addGrpName(final String conName, final String grpName) {
        job.addGrpName(conName, grpName);
    }

    public void rmGrpName(final String conName) {
        job.rmGrpName(conName);
    }

    /**
     * Reports progress as events: each report is made an event, handed to the observers, and
     * cleared again, so only the report being handed out is ever set.
     */
    private final class Progress implements IBackboneProgress<STAGE> {

        /**
         * Volatile, so an observer reading it from another thread sees the event that send set. It
         * is null whenever no send is running.
         */
        private volatile CommonProgressEvent<STAGE> progressEvent = null;

        @Override
        public List<Observer> getAdditionalObservers() {
            return Collections.emptyList();
        }

        @Override
        public void setProgressEvent(final CommonProgressEvent<STAGE> progressEvent) {
            this.progressEvent = progressEvent;
        }

        @Override
        public CommonProgressEvent<STAGE> getProgressEvent() {
            return progressEvent;
        }

        /**
         * Synchronized so that reports cannot overlap: each one sets the single event field,
         * notifies, and clears the field before the next starts. notifyObservers calls the
         * observers on this thread, so they read the event during the call.
         */
        private synchronized void send(final CommonProgressEventType type, final String conName, final String name,
                                       final String value, final String... info) {
            final String sid = job.getOracleSid();
            // A null container name falls back to the SID, so job-wide reports such as success are
            // filed under the database itself. The stage is read from the job when the report is
            // sent.
            setProgressEvent(new CommonProgressEvent<>(type, sid, conName == null ? sid : conName, job.getStage(),
                    name, value, info, logger));
            try {
                // The mark must be set again, because the previous notification cleared it and
                // without it no observer would run.
                setChanged();
                notifyObservers(job);
            }
            finally {
                // Cleared even when an observer throws, so an observer of a later plain update
                // never sees a stale event.
                setProgressEvent(null);
            }
        }

        @Override
        public void updateProgressStatusSuccess() {
            send(CommonProgressEventType.WRITESTATUSJSON, null, CommonProgressStatus.FINISHED.name(), null);
        }

        @Override
        public void updateProgressStatusError(final String cause, final String reason, final String action,
                                              final String info, final boolean isExecutionError, final String errorMsg) {
            // errorMsg is the value, and the details travel as info in this order: cause, reason,
            // action, info, then isExecutionError as "true" or "false".
            send(CommonProgressEventType.WRITESTATUSJSON, null, CommonProgressStatus.ERROR.name(), errorMsg,
                    cause, reason, action, info, String.valueOf(isExecutionError));
        }

        @Override
        public void updateProgressStatusError(final Exception exception, final String reason, final String message) {
            // The exception's message becomes the cause, action and info are left empty, and the
            // failure is always marked as an execution error.
            updateProgressStatusError(exception.getMessage(), reason, "", "", true, message);
        }

        @Override
        public void updateProgressStatusError(final String errorMsg) {
            // The same text serves as both cause and message.
            updateProgressStatusError(errorMsg, "", "", "", true, errorMsg);
        }

        @Override
        public void updateCheckFixupProgress(final CommonProgressEventType eventType, final String conName,
                                             final String checkName) {
            // The check name goes in the name slot, with no value.
            send(eventType, conName, checkName, null);
        }

        @Override
        public void updateCheckFixupProgress(final CommonProgressEventType eventType, final String conName,
                                             final String checkName, final String details) {
            send(eventType, conName, checkName, details);
        }

        @Override
        public void resumeProgress() {
            send(CommonProgressEventType.RESUMEPROGRESS, null, null, null);
        }

        @Override
        public void setProgressJobStageQueue(final String[] stageQueue) {
            // The stage names travel as the info array.
            send(CommonProgressEventType.SETJOBSTAGEQUEUE, null, null, null, stageQueue);
        }

        @Override
        public void updateProgressPercentage(final int percentage) {
            // The percentage is sent as a decimal string, e.g. 40 becomes "40", with no container
            // or name.
            send(CommonProgressEventType.UPDATEPERCENTAGE, null, null, String.valueOf(percentage));
        }

        @Override
        public void updateProgressPercentage(final String conName, final int percentage) {
            send(CommonProgressEventType.UPDATEPERCENTAGE, conName, null, String.valueOf(percentage));
        }

        @Override
        public void updateProgressPercentage(final String conName, final int percentage, final String details) {
            // Here details takes the name slot, because the value slot holds the percentage.
            send(CommonProgressEventType.UPDATEPERCENTAGE, conName, details, String.valueOf(percentage));
        }

        @Override
        public void writeProgressJsonFile() {
            send(CommonProgressEventType.WRITEJSONFILE, null, null, null);
        }

        @Override
        public void addProgressEvent(final CommonProgressStatus status, final String details) {
            // The status name becomes the event name and details becomes the value; the overload
            // below also passes info.
            send(CommonProgressEventType.COMMONEVENT, null, status.name(), details);
        }

        @Override
        public void addProgressEvent(final CommonProgressStatus status, final String details, final String info) {
            send(CommonProgressEventType.COMMONEVENT, null, status.name(), details, info);
        }
    }
}
