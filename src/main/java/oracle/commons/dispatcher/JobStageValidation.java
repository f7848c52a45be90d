package oracle.commons.dispatcher;

/**
 * A condition a job definition's stages are checked against.
 */
@FunctionalInterface
public interface JobStageValidation {

    /**
     * Takes no arguments, so an implementation captures whatever it checks.
     */
    boolean isValid();
}
