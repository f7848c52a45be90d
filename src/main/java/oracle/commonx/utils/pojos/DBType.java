/*
 * Kinds of database deployment, each flagged with whether it can have shared storage; only
 * STANDALONE cannot.
 */
package oracle.commonx.utils.pojos;

public enum DBType {
    STANDALONE(false),
    SINGLE(true),
    RAC(true),
    RACOneNode(true);

    private final boolean sharedStorage;

    DBType(boolean sharedStorage) {
        this.sharedStorage = sharedStorage;
    }

    public boolean canHaveSharedStorage() {
        return sharedStorage;
    }
}
