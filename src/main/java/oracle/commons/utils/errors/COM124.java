/*
 * Error for a fixup that failed to recompile a container's invalid objects; it names the fixup and
 * the container.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The fixup {0} could not recompile the invalid objects of container {1}")
public class COM124 extends CommonException {

    public COM124(final String fixup, final String conName) {
        super(null, new Object[]{fixup, conName}, null);
    }

    /**
     * Same message, but it also keeps the underlying cause.
     */
    public COM124(final Throwable cause, final String fixup, final String conName) {
        super(cause, new Object[]{fixup, conName}, null);
    }
}
