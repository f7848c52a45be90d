package oracle.upgrade.commons.pojos;

import java.util.concurrent.CountDownLatch;

/**
 * Counts down the fixups of a stage as they end, so the ones waiting for a group of fixups go on
 * once the whole group is done.
 */
public class WLatch extends CountDownLatch {

    /**
     * @param count the number of fixups of the group
     */
    public WLatch(final int count) {
        // A negative count throws IllegalArgumentException, and a count of zero lets await return
        // at once. The count can't be raised again, so each group needs its own latch.
        super(count);
    }
}
