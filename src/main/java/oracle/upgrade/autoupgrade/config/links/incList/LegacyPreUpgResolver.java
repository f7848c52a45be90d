/*
 * Behaves like MiniResolver except that isPreUpgrade returns true, so for a CDB the inclusion list
 * is generated with that flag set.
 */
package oracle.upgrade.autoupgrade.config.links.incList;

import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

public class LegacyPreUpgResolver extends MiniResolver {
    public LegacyPreUpgResolver(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear) {
        super(prefix, builder, gear);
    }

    @Override
    public boolean isPreUpgrade(){
        return true;
    }
}
