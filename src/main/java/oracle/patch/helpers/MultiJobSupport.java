package oracle.patch.helpers;

/**
 * Support for the work that the jobs of one run must not do at the same time: such work runs in a
 * block synchronized on this class.
 */
public final class MultiJobSupport {

    /**
     * No instances are made; only the class itself serves as the lock.
     */
    private MultiJobSupport() {
    }
}
