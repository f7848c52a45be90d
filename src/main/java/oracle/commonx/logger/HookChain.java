package oracle.commonx.logger;

/**
 * Chain of Hooks defines how hooks should behave
 * */
public class HookChain {

    /**
     * Process-wide flag holder shared by the log manager; creation is synchronized.
     */
    private static HookChain instance = null;

    /**
     * Whether the upgrade hook is active; while it is, {@link UpgLogManager} ignores reset requests */
    private boolean hookIsActive = false;

    private HookChain() {
    }

    public static synchronized HookChain getInstance() {
        if (instance == null) {
            instance = new HookChain();
        }
        return instance;
    }

    public boolean isUpgradeHookActive() {
        return hookIsActive;
    }

    /**
     * While set, UpgLogManager.reset does nothing, which keeps log handlers alive during shutdown
     * hooks.
     */
    public void setUpgradeHookActive(boolean upgradeHookIsActive) {
        this.hookIsActive = upgradeHookIsActive;
    }
}
