package oracle.upgrade.autoupgrade.dbupgrade;

import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Sizing of the upgrade of the PDBs of a CDB.
 */
public final class PDBUpgUtils {

    /**
     * SQL processes the catalog upgrade gives each PDB.
     */
    private static final int PROCESSES_PER_PDB = 2;

    private PDBUpgUtils() {
    }

    /**
     * @return how many PDBs are upgraded at the same time: the threads of the database host
     *         shared out at two processes a PDB, at least one
     */
    public static int calculateParallelPdbUpgrades(UpgradeConfig uc) {
        // Example: 16 threads allow 8 PDBs at a time. With 1 thread, 1/2 is 0 and max raises it to
        // 1.
        return Math.max(1, uc.getCpu().getTotalThreads() / PROCESSES_PER_PDB);
    }
}
