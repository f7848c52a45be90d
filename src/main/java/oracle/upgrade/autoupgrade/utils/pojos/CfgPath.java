/*
 * Maps each constant to a relative path of a properties template under autoupgrade/templates. The
 * path covers internal settings and several sample user config variants.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public enum CfgPath {
    INTERNAL_SETTING("autoupgrade/templates/internal_settings.properties"),
    SAMPLE_USER_CONFIG_HEADER("autoupgrade/templates/config/user_config_header.properties"),
    SAMPLE_USER_CONFIG_FULL("autoupgrade/templates/config/user_config_full.properties"),
    SAMPLE_USER_CONFIG_UNPLUG("autoupgrade/templates/config/user_config_unplug.properties"),
    SAMPLE_USER_CONFIG_NONCDB("autoupgrade/templates/config/user_config_noncdbtopdb.properties");

    private final String val;

    CfgPath(String val) {
        this.val = val;
    }

    /**
     * Returns the path exactly as given to the constructor, with no prefix added and no existence
     * check.
     */
    public String val() {
        return val;
    }

}
