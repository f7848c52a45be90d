package oracle.commons.pojo;

/**
 * The order in which containers are upgraded: plain PDBs and application roots first, then
 * application root clones, then application PDBs.
 */
public enum UpgradeLevel {
    /**
     * ordinal() gives 0, 1, 2 while getVal gives 1, 2, 4; the two are not interchangeable.
     */
    ONE_PDBS_AND_APPROOT(1),
    TWO_APPROOT_CLONES(2),
    FOUR_APP_PDBS(4);

    private final int val;

    UpgradeLevel(final int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
