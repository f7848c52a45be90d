package oracle.commons.dispatcher.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import oracle.commons.dispatcher.JobDefinitionWithStages;
import oracle.commons.dispatcher.JobStage;
import oracle.commons.dispatcher.JobStageValidation;
import oracle.commonx.logger.UpgLogger;

/**
 * Builds a job definition: the dispatch stage first, then the stages added, each with the action
 * the job definition creates for it and the generic methods bound to it.
 *
 * @param <STAGE>      the stage enum of the utility
 * @param <EXCEPTION>  what the actions throw
 * @param <ACTION>     the action type of the utility
 * @param <VALIDATION> the validation type of the utility
 * @param <JOB_STAGE>  the job stage type of the utility
 * @param <DEFINITION> the definition built
 * @param <BUILDER>    the builder itself
 */
public abstract class CommonJobBuilder<STAGE extends Enum<STAGE>, EXCEPTION extends Exception, ACTION,
        VALIDATION extends JobStageValidation, JOB_STAGE extends JobStage<STAGE, EXCEPTION, ACTION>,
        DEFINITION extends JobDefinitionWithStages<EXCEPTION, ACTION, VALIDATION, STAGE, JOB_STAGE>,
        BUILDER extends CommonJobBuilder<STAGE, EXCEPTION, ACTION, VALIDATION, JOB_STAGE, DEFINITION, BUILDER>> {

    protected final List<JOB_STAGE> stages = new ArrayList<>();

    protected final UpgLogger logger;

    private final BiFunction<STAGE, Supplier<ACTION>, JOB_STAGE> stageCreator;

    private final Function<STAGE, ACTION> jobDefinition;

    /**
     * Generic methods bound to stages not added yet; they join the stage when it is added.
     */
    private final Map<STAGE, List<Bound<ACTION>>> pending = new HashMap<>();

    private record Bound<ACTION>(Supplier<ACTION> action, boolean first) {
    }

    /**
     * @param stageCreator  makes a job stage from a stage and the creator of its action
     * @param jobDefinition creates the action of a stage when the stage runs (null for none)
     * @param logger        the logger
     * @param dispatchStage the stage every definition starts with
     */
    protected CommonJobBuilder(final BiFunction<STAGE, Supplier<ACTION>, JOB_STAGE> stageCreator,
                               final Function<STAGE, ACTION> jobDefinition,
                               final UpgLogger logger,
                               final STAGE dispatchStage) {
        this.stageCreator = stageCreator;
        this.jobDefinition = jobDefinition;
        this.logger = logger;
        // The fields above must already be set. The dispatch stage is always first in stages.
        addJobStageIf(true, dispatchStage);
    }

    /**
     * Converts a generic method into the action type of the utility.
     */
    public abstract ACTION getGenericAction(GenericAction<EXCEPTION> genericAction);

    public abstract DEFINITION create();

    /**
     * Binds a method to a stage; it runs when the stage runs, whether the stage is added before or
     * after this call.
     *
     * @param stage  the stage
     * @param method the method
     * @param first  true to run it before the stage's own action, false after it
     * @return the builder chain
     */
    @SuppressWarnings("unchecked")
    public BUILDER addGenericMethod(final STAGE stage, final GenericAction<EXCEPTION> method, final boolean first) {
        // The generic method is converted each time the stage runs, not now.
        final Supplier<ACTION> action = () -> getGenericAction(method);
        // Stages are compared by identity, and only the first stage with this value gets the
        // method.
        final JOB_STAGE added = stages.stream().filter(s -> s.getStage() == stage).findFirst().orElse(null);
        if (added != null) {
            added.addAction(action, first);
        } else {
            // Kept here until the stage is added; it never runs unless that happens.
            pending.computeIfAbsent(stage, s -> new ArrayList<>()).add(new Bound<>(action, first));
        }
        // The cast holds only when a subclass passes itself as BUILDER.
        return (BUILDER) this;
    }

    /**
     * Adds a stage when the condition holds.
     *
     * @param condition whether to add the stage
     * @param stage     the stage
     * @return the builder chain
     */
    @SuppressWarnings("unchecked")
    public BUILDER addJobStageIf(final boolean condition, final STAGE stage) {
        if (condition) {
            // The stage's action is created only when the stage runs. If jobDefinition returns
            // null, the stage runs only its bound methods.
            final JOB_STAGE jobStage = stageCreator.apply(stage, () -> jobDefinition.apply(stage));
            // Pending methods are applied in binding order and stay in the map, so adding the same
            // stage again binds them again.
            pending.getOrDefault(stage, List.of()).forEach(b -> jobStage.addAction(b.action(), b.first()));
            stages.add(jobStage);
        }
        return (BUILDER) this;
    }
}
