package oracle.commonx.logger;

import java.util.logging.LogManager;

/**
 * Extends {@link LogManager} so that it can be installed by {@link UpgLoggerBuilder}.
 */
public class UpgLogManager extends LogManager {

    private static UpgLogManager instance;

    /**
     * The JVM creates this manager through the java.util.logging.manager property, so the last
     * constructed instance is kept for resetFinally.
     */
    public UpgLogManager() {
        instance = this;
    }

    /**
     * {@inheritDoc}
     * <p>Skipped while the upgrade hook is active.
     * <p><b><em>This impacts the whole VM, handle with care and use this carefully</em>
     */
    @Override
    public void reset() {
        // A LogManager reset closes every handler in the VM, so it is skipped while the upgrade
        // hook still needs to log.
        if (HookChain.getInstance().isUpgradeHookActive()) {
            //do nothing
            return;
        }
        super.reset();
    }

    /**
     * Performs the complete reset of LogManager regardless of the hook state.
     */
    private void reset0() {
        super.reset();
    }

    /**
     * This method calls directly to super {@link #reset()} as a VM hook.
     */
    public static void resetFinally() {
        // Fails with a NullPointerException if no UpgLogManager has been constructed yet.
        instance.reset0();
    }
}
