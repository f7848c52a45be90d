package oracle.dbtools.plugin.api.conf;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Stand-in for the web-server host's plug-in API, written from the plug-in's calls.
 *
 * A setting of the host's configuration that a plug-in declares: its value when the host's
 * configuration does not set it, and its description.
 */
public final class ConfigurationSetting {

    private final Object defaultValue;
    private final Translatable description;

    private ConfigurationSetting(final Object defaultValue, final Translatable description) {
        this.defaultValue = defaultValue;
        this.description = description;
    }

    /**
     * @param defaultValue the value when the configuration does not set one, e.g. false or ""
     * @param description the description of the setting
     */
    public static ConfigurationSetting setting(final Object defaultValue, final Translatable description) {
        return new ConfigurationSetting(defaultValue, description);
    }

    /**
     * @return the value when the configuration does not set one
     */
    public Object defaultValue() {
        return defaultValue;
    }
}
