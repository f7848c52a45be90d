package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * {@link ClusterTerraformer} for a file of a node edited in place: the one file is fetched once.
 */
public class ClusterAtomicTerraformer extends ClusterTerraformer {

    /**
     * The validator for in-place edits gives the same path as source and target, so the base
     * fetches the file once and uses it as both copies.
     */
    public ClusterAtomicTerraformer(UpgradeConfig uc, UpgLogger logger, String fileName, Instance instance) {
        super(uc, logger, fileName, instance);
    }
}
