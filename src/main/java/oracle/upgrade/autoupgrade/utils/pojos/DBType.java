/*
 * Lists kinds of database deployment, each flagged with whether it can have shared storage; only
 * STANDALONE reports false.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public enum DBType {
    STANDALONE(false),
    SINGLE(true),
    RAC(true),
    RACOneNode(true);

    private final boolean sharedStorage;

    DBType(final boolean sharedStorage) {
        this.sharedStorage = sharedStorage;
    }

    public boolean canHaveSharedStorage() {
        return sharedStorage;
    }

}
