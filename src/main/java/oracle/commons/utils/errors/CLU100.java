/*
 * Error for a cluster operation that failed on one node, naming the node and the failure detail.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The cluster operation on node {0} failed: {1}")
public class CLU100 extends CommonException {

    public CLU100(final String hostname, final String detail) {
        super(null, new Object[]{hostname, detail}, null);
    }
}
