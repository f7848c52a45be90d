package oracle.upgrade.autoupgrade.postupgrade.fsfactory;

import java.util.HashMap;
import java.util.Map;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Continuable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts.Reportable;

/**
 * Base of the stages of a file orchestration: a stage goes on while it met no failure and did not
 * find that there is nothing to do.
 */
public abstract class FsStage implements Continuable, Reportable {

    protected final UpgLogger logger;

    /**
     * Key of the failures of this stage, the instance it works for.
     */
    protected final String key;

    private final Map<String, Exception> exceptions = new HashMap<>();

    /**
     * Cleared only by stop(); once false, the stage never allows the next one again.
     */
    private boolean proceed = true;

    protected FsStage(final UpgLogger logger, final String key) {
        this.logger = logger;
        this.key = key;
    }

    /**
     * Records a failure: the orchestration stops after this stage.
     */
    protected void fail(final Exception e) {
        logger.error(e.getMessage(), e);
        // A second failure replaces the first, since all failures of a stage share its key.
        exceptions.put(key, e);
    }

    /**
     * Ends the orchestration after this stage without a failure.
     */
    protected void stop() {
        proceed = false;
    }

    @Override
    public boolean continueExecution() {
        // Any recorded failure stops the orchestration too, even if stop() was never called.
        return proceed && exceptions.isEmpty();
    }

    @Override
    public Map<String, Exception> exceptions() {
        // The live map is returned; the builder copies it into its own map after each stage.
        return exceptions;
    }
}
