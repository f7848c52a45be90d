/*
 * Orders fixup triggers: lower weight first, then by group. Parallel fixups for the root or
 * without root ordering come first, then ordered parallel fixups in other containers of a CDB,
 * then serial fixups. When the configuration lists application containers, ties between
 * APP-ordered triggers in the second group are broken by their containers' upgrade levels; other
 * ties return 0.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.Comparator;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commons.pojo.UpgradeLevel;

/**
 * Comparator used to get fixups to run in a good order.
 *
 */
public class FixupTriggerComparator<STAGE extends Enum<STAGE> & StageMethods>
        implements Comparator<FixUpTrigger<?, ?, ?>> {
    private final CommonConfig config;
    private final STAGE stage;
    private final IDbiUtils<?, STAGE, ?,?> dbiUtils;

    public FixupTriggerComparator(CommonConfig config, STAGE stage,
                                  IDbiUtils<?, STAGE, ?,?> dbiUtils) {
        this.config = config;
        this.stage = stage;
        this.dbiUtils = dbiUtils;
    }


    /**
     *
     * Compare method
     *
     * @param o1 first FixUpTrigger
     * @param o2 second FixUpTrigger
     * @return 0 if equal, less than 0 if o1 should be first, more than 0 otherwise
     */
    @Override
    public int compare(FixUpTrigger<?, ?, ?> o1, FixUpTrigger<?, ?, ?> o2) {
        if (o1 == o2) return 0;
        // Weight is compared numerically, smaller first, so a weight of 1 sorts before 3
        // regardless of container or mode.
        if (o1.getWeight() != o2.getWeight()) {
            return o1.getWeight() < o2.getWeight() ? -1 : 1;
        }
        // For a parallel trigger exactly one of Order1 and Order2 holds, and for a serial trigger
        // neither does, so the sums below are always 1, 2 or 4.
        boolean o1Order1 = !o1.isSerialFixUp() &&
                (o1.getConName().equals("CDB$ROOT") && o1.getRootOrder().useOrdering()
                        || !o1.getRootOrder().useOrdering()
                        || !config.isCdb());
        boolean o2Order1 = !o2.isSerialFixUp() &&
                (o2.getConName().equals("CDB$ROOT") && o2.getRootOrder().useOrdering()
                        || !o2.getRootOrder().useOrdering()
                        || !config.isCdb());

        boolean o1Order2 = !o1.isSerialFixUp() &&
                (o1.getRootOrder().useOrdering() && !o1.getConName().equals("CDB$ROOT") && config.isCdb());
        boolean o2Order2 = !o2.isSerialFixUp() &&
                (o2.getRootOrder().useOrdering() && !o2.getConName().equals("CDB$ROOT") && config.isCdb());

        boolean o1order3 = o1.isSerialFixUp();
        boolean o2Order3 = o2.isSerialFixUp();


                // If the CDB parameter is false we know everything were, or should be in
                // the root.

        int o1Order = (o1Order1 ? 1 : 0) + (o1Order2 ? 2 : 0) + (o1order3 ? 4 : 0);
        int o2Order = (o2Order1 ? 1 : 0) + (o2Order2 ? 2 : 0) + (o2Order3 ? 4 : 0);

        // On a CDB, a parallel ordered fixup in CDB$ROOT scores 1, the same fixup in PDB1 scores
        // 2, and a serial one scores 4, so they run in that order.
        if (o1Order != o2Order){
            return o1Order < o2Order? -1 : 1;
        }else {
            if (o1.getRootOrder() == RootOrder.APP && o2.getRootOrder() == RootOrder.APP
                    && o1Order == 2 && hasAppContainers(config)) {
                // Both containers must be known to dbiUtils for this stage, otherwise
                // IllegalStateException is thrown; the lower getVal sorts first.
                UpgradeLevel appOrder1 = dbiUtils.getContainer(o1.getConName(), stage).orElseThrow(IllegalStateException::new).getUpgradeLevel();
                UpgradeLevel appOrder2 = dbiUtils.getContainer(o2.getConName(), stage).orElseThrow(IllegalStateException::new).getUpgradeLevel();
                if (appOrder1 == appOrder2) {
                    return 0;
                }
                return appOrder1.getVal() < appOrder2.getVal() ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * True when any listed PDB is an application PDB, root, seed or root clone.
     */
    private boolean hasAppContainers(CommonConfig config) {
        return config.getPdbList().stream()
                .anyMatch(c -> c.isApplicationPDB() ||
                        c.isApplicationRoot() ||
                        c.isApplicationSeed() ||
                        c.isApplicationRootClone());
    }
}
