package oracle.commons.dispatcher;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The stages a job runs, in order, and the one it is running.
 *
 * @param <EXCEPTION>  what the actions throw
 * @param <ACTION>     the action type of the utility
 * @param <VALIDATION> the validation type of the utility
 * @param <STAGE>      the stage enum of the utility
 * @param <JOB_STAGE>  the job stage type of the utility
 */
public abstract class JobDefinitionWithStages<EXCEPTION extends Exception, ACTION, VALIDATION extends JobStageValidation,
        STAGE extends Enum<STAGE>, JOB_STAGE extends JobStage<STAGE, EXCEPTION, ACTION>> {

    protected final List<JOB_STAGE> jobStages;

    /**
     * volatile so a stage set by the running thread is seen by other threads calling
     * getCurrentStage.
     */
    private volatile JOB_STAGE currentStage = null;

    protected JobDefinitionWithStages(final List<JOB_STAGE> jobStages) {
        // This is a read-only view, not a copy, so later changes to the given list still show
        // here.
        this.jobStages = Collections.unmodifiableList(jobStages);
    }

    /**
     * @return the stages, in the order they run
     */
    public List<STAGE> getStages() {
        // Builds a new list on each call.
        return jobStages.stream().map(JobStage::getStage).collect(Collectors.toList());
    }

    public List<JOB_STAGE> getJobStages() {
        return jobStages;
    }

    /**
     * @return the stage running or last run, empty before the first
     */
    public Optional<JOB_STAGE> getCurrentStage() {
        return Optional.ofNullable(currentStage);
    }

    public void setCurrentStage(final JOB_STAGE currentStage) {
        this.currentStage = currentStage;
    }
}
