/*
 * Checks the four global pfile parameters, for removing and adding entries during and after the
 * upgrade, and records an error when UpgradeConfigUtils judges them invalid.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.commonx.config.links.GlobalParametersValidator;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigUtils;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;

public class UpgradeGlobalParametersValidator extends GlobalParametersValidator<UpgradeSettingsGear> {

    @Override
    protected void validateGlobalPfiles() {
        // Maps each parameter's global value to its global key, in insertion order.
        final Map<String, String> globalPfiles = new LinkedHashMap<>();
        globalPfiles.put(UpgradeConfigParameters.delDuringUpg.getGlobalValue(), UpgradeConfigParameters.delDuringUpg.getGlobalKey());
        globalPfiles.put(UpgradeConfigParameters.addDuringUpg.getGlobalValue(), UpgradeConfigParameters.addDuringUpg.getGlobalKey());
        globalPfiles.put(UpgradeConfigParameters.delAfterUpg.getGlobalValue(), UpgradeConfigParameters.delAfterUpg.getGlobalKey());
        globalPfiles.put(UpgradeConfigParameters.addAfterUpg.getGlobalValue(), UpgradeConfigParameters.addAfterUpg.getGlobalKey());
        // A failure is logged and also added to the inherited errors list.
        if (UpgradeConfigUtils.pfilesAreInvalid(globalPfiles, logger)) {
            this.logger.error(lang.entxt("UCM_17"));
            errors.add(lang.txt("UCM_17"));
        }
    }
}
