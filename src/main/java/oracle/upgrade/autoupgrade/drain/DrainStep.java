package oracle.upgrade.autoupgrade.drain;

import java.util.Optional;

import oracle.commons.utils.errors.CommonException;

/**
 * One action of the drain stage, run while the source database is moved to the target home.
 */
public interface DrainStep {

    /**
     * A step reports failure by throwing; returning normally counts as done, even when the step
     * had nothing to do.
     */
    void executeStep() throws CommonException;

    /**
     * @return the text shown for the step while it runs
     */
    String getMessage();

    /**
     * @return the error the step recorded, empty when it recorded none
     */
    Optional<String> getErrorMessage();
}
