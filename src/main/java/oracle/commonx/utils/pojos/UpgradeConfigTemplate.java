/*
 * Each constant holds one fixed relative path to a sample user configuration property file, which
 * val returns unchanged; unlike SettingTemplate, no placeholder is substituted.
 */
package oracle.commonx.utils.pojos;

public enum UpgradeConfigTemplate {
    SAMPLE_USER_CONFIG_HEADER("autoupgrade/templates/config/user_config_header.properties"),
    SAMPLE_USER_CONFIG_FULL("autoupgrade/templates/config/user_config_full.properties"),
    SAMPLE_USER_CONFIG_UNPLUG("autoupgrade/templates/config/user_config_unplug.properties"),
    SAMPLE_USER_CONFIG_NONCDB("autoupgrade/templates/config/user_config_noncdbtopdb.properties"),
    SAMPLE_USER_CONFIG_REFRESHABLE("autoupgrade/templates/config/user_config_refreshable.properties"),

    SAMPLE_USER_CONFIG_SAMPLE("autoupgrade/templates/config/user_config_sample.properties");

    private final String val;

    UpgradeConfigTemplate(String val) {
        this.val = val;
    }

    public String val() {
        return val;
    }
}
