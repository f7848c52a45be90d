/*
 * Process exit outcomes paired with numeric codes, read through getVal: 0, 1 and 2.
 */
package oracle.commonx.utils.pojos;

public enum ExitCode {
    ALL_IS_FINE(0),
    INITIALIZATION_ERR(1),
    FINISHED_WITH_EXCEPTIONS(2);

    private final int val;

    ExitCode(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
