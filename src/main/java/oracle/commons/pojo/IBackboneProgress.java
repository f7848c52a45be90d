package oracle.commons.pojo;

import java.util.List;
import java.util.Observer;

import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.CommonProgressEventType;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;

/**
 * The progress reporting of a job's stage work: events, percentages and errors, passed on to the
 * progress and status files.
 *
 * @param <STAGE> the stage enum of the utility
 */
public interface IBackboneProgress<STAGE extends Enum<STAGE>> {

    /**
     * @return observers to notify besides the job monitor
     */
    List<Observer> getAdditionalObservers();

    /**
     * The progress event is both set and read through this interface, so whatever is set here is
     * what getProgressEvent sees.
     */
    void setProgressEvent(CommonProgressEvent<STAGE> progressEvent);

    /**
     * @return the last progress event, or null
     */
    CommonProgressEvent<STAGE> getProgressEvent();

    void updateProgressStatusSuccess();

    /**
     * The error overloads differ only in how the failure is given: separate fields, an exception,
     * or a bare message.
     */
    void updateProgressStatusError(String cause, String reason, String action, String info,
            boolean isExecutionError, String errorMsg);

    void updateProgressStatusError(Exception exception, String reason, String message);

    void updateProgressStatusError(String errorMsg);

    void updateCheckFixupProgress(CommonProgressEventType eventType, String conName, String checkName);

    void updateCheckFixupProgress(CommonProgressEventType eventType, String conName, String checkName,
            String details);

    void resumeProgress();

    void setProgressJobStageQueue(String[] stageQueue);

    /**
     * Without a container name the percentage is given for the job as a whole; with one it is
     * given for that container.
     */
    void updateProgressPercentage(int percentage);

    void updateProgressPercentage(String conName, int percentage);

    void updateProgressPercentage(String conName, int percentage, String details);

    void writeProgressJsonFile();

    void addProgressEvent(CommonProgressStatus status, String details);

    void addProgressEvent(CommonProgressStatus status, String details, String info);
}
