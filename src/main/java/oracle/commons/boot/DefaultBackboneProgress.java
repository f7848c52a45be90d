/*
 * Implements IBackboneProgress for DefaultStage without any state. Every update, status and event
 * method has an empty body, getAdditionalObservers returns an empty list and getProgressEvent
 * returns null.
 */
package oracle.commons.boot;

import java.util.Collections;
import java.util.List;
import java.util.Observer;

import oracle.commons.pojo.IBackboneProgress;
import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.CommonProgressEventType;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;

/**
 * A minimalistic implementation of the backbone progress that records nothing.
 *
 */
class DefaultBackboneProgress implements IBackboneProgress<DefaultStage>
{
    public DefaultBackboneProgress()
    {
    }


    @Override
    public List<Observer> getAdditionalObservers()
    {
        // The list from Collections.emptyList is immutable, so adding an observer to it throws
        // UnsupportedOperationException.
        return Collections.emptyList();
    }


    /**
     * The event is dropped, so getProgressEvent still returns null afterwards.
     */
    @Override
    public void setProgressEvent(CommonProgressEvent<DefaultStage> progressEvent)
    {
    }


    @Override
    public CommonProgressEvent<DefaultStage> getProgressEvent()
    {
        // Callers must handle null here, since no event is ever stored.
        return null;
    }


    @Override
    public void updateProgressStatusSuccess()
    {
    }


    /**
     * All three error overloads ignore their arguments, so no failure detail is kept.
     */
    @Override
    public void updateProgressStatusError(String cause, String reason, String action, String info,
            boolean isExecutionError, String errorMsg)
    {
    }


    @Override
    public void updateProgressStatusError(Exception exception, String reason, String message)
    {
    }


    @Override
    public void updateProgressStatusError(String errorMsg)
    {
    }


    /**
     * Check and fixup updates, with or without details, record nothing.
     */
    @Override
    public void updateCheckFixupProgress(CommonProgressEventType eventType, String conName, String checkName)
    {
    }


    @Override
    public void updateCheckFixupProgress(CommonProgressEventType eventType, String conName, String checkName,
            String details)
    {
    }


    @Override
    public void resumeProgress()
    {
    }


    @Override
    public void setProgressJobStageQueue(String[] stageQueue)
    {
    }


    /**
     * No percentage is range-checked or kept; any int is accepted, negatives included.
     */
    @Override
    public void updateProgressPercentage(int percentage)
    {
    }


    @Override
    public void updateProgressPercentage(String conName, int percentage)
    {
    }


    @Override
    public void updateProgressPercentage(String conName, int percentage, String details)
    {
    }


    /**
     * No file is written, so these defaults never produce a progress JSON.
     */
    @Override
    public void writeProgressJsonFile()
    {
    }


    @Override
    public void addProgressEvent(CommonProgressStatus status, String details)
    {
    }


    @Override
    public void addProgressEvent(CommonProgressStatus status, String details, String info)
    {
    }
}
