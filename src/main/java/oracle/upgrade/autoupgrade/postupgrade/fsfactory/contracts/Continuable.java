package oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts;

/**
 * A stage of the file orchestration that tells whether the next stages may run.
 */
public interface Continuable {

    /**
     * @return true when the process of the file goes on after this stage
     */
    boolean continueExecution();
}
