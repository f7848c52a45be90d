package oracle.upgrade.autoupgrade.postupgrade.fsfactory;

/**
 * A file orchestration, built by {@link FsOrchestratorBuilder}.
 */
public interface Orchestrable {

    /**
     * Runs the stages of the orchestration on the file. Failures are not thrown: they are
     * collected in the exceptions map given to the builder.
     */
    void processFile();
}
