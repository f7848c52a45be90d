/*
 * Drops the GRP named after the database through UpgradeGrp, but only when restoration is on and
 * the drop isn't set to happen after the upgrade.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.commons.utils.errors.CommonException;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.UpgradeGrp;

public class DropGRP extends AbstractNonCDBToPDB {
    public DropGRP(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() throws AutoUpgException {
        // If either condition fails, the step does nothing, not even logging.
        if (upgcfg.isRestoration() && !upgcfg.isDropGRPAfterUpgrade()) {
            updateMessageAndDetails(lang.txt("STARTING_DROP_OF_GRP_MSG"), lang.txt("STARTING_DROP_OF_GRP"));
            upgLogger.info(lang.entxt("STARTING_DROP_OF_GRP"));
            UpgradeGrp grp = new UpgradeGrp(upgcfg, upgLogger, getNonCDBToPDBProperties().getJob(), false);
            try {
                grp.dropGRP(upgcfg.getDbName());
            } catch (CommonException e) {
                // Wraps the CommonException so callers only see AutoUpgException.
                throw AutoUpgException.convertToUpgrade(e);
            }
            updateMessage(lang.txt("END_DROP_OF_GRP"));
            upgLogger.info(lang.entxt("END_DROP_OF_GRP"));
        }
    }
}
