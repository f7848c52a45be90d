/*
 * Lists the config variants a user can request by name and maps each one to its sample template.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import oracle.commonx.utils.pojos.UpgradeConfigTemplate;

public enum ConfigType {

    full,
    unplug,
    noncdbtopdb,
    refreshable,
    autoconfig;

	/**
	 * autoconfig has no template here and throws IllegalArgumentException carrying its name.
	 */
	UpgradeConfigTemplate getConfigTemplate () {
	    switch (this) {
	        case full:
	            return UpgradeConfigTemplate.SAMPLE_USER_CONFIG_FULL;
            case unplug:
                return UpgradeConfigTemplate.SAMPLE_USER_CONFIG_UNPLUG;
            case noncdbtopdb:
                return UpgradeConfigTemplate.SAMPLE_USER_CONFIG_NONCDB;
            case refreshable:
                return UpgradeConfigTemplate.SAMPLE_USER_CONFIG_REFRESHABLE;
            default:
                throw new IllegalArgumentException(this.name());
        }
	}

    /**
     * Checks the name without regard to case and is used to tell whether an argument names a
     * config type; e.g. "FULL" and "full" both return true.
     */
    public static boolean isConstant(String val) {
        try {
            valueOf(val.toLowerCase());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
