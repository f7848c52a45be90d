package oracle.upgrade.autoupgrade.dbupgrade;

/**
 * The outcome of a database upgrade run: 0 when it ran to its end, another value when it was
 * stopped.
 */
public class UpgradeStatus {

    private final int status;

    /**
     * The value is not checked. AutoUpgrade gives only 0 or 1.
     */
    public UpgradeStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
