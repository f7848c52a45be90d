package oracle.upgrade.autoupgrade.config.crafter;

import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.pdbs.Non2PDBUpg;
import oracle.upgrade.autoupgrade.config.pdbs.PDBConfigurable;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Crafts the config of an entry for the modes that start from the target home (upgrade,
 * postfixups): the database already runs there, so no patches are read from it and plugged-in
 * containers are asked whether their conversion is still to be done.
 */
public class HalfUpgCreator extends FullUpgCreator {

    @Override
    protected void craftDatabase(UpgradeConfigBuilder ucb, String version) {
        // Cluster, standby and trace details are not read in these modes. Patches are read for all
        // containers, with the flag set to true.
        if (craftInstance(ucb, version)) {
            ucb.patches(dbValidator.findPatchInfo(ucb.getPdbList(), ucb.isCdb(), version, true));
        }
    }

    @Override
    protected PDBConfigurable getPDBProcessor(WorkOption workOption, UpgradeConfigBuilder ucb, String sid) {
        // Non2PDBUpg is used only when a target CDB is named; otherwise the choice is the same as
        // for the source modes.
        if ((workOption == WorkOption.noncdb2pdb || workOption == WorkOption.sameverpdb)
                && !value(UpgradeConfigParameters.targetCdb).equals("N/A")) {
            return new Non2PDBUpg(prefix, ucb.getPdbList(), logger, errors, gear);
        }
        return super.getPDBProcessor(workOption, ucb, sid);
    }
}
