/*
 * Maps run outcomes to process exit statuses: 0 for success, 1 for an initialization error, 2 for
 * finishing with exceptions.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public enum ExitCode {
    ALL_IS_FINE(0),
    INITIALIZATION_ERR(1),
    FINISHED_WITH_EXCEPTIONS(2);

    private final int val;

    ExitCode(final int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
