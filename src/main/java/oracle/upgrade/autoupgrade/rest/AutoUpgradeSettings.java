/*
 * Declares five ORDS configuration settings, each with a public name constant and a private @Named
 * ConfigurationSetting that binds that name to a default value and a translatable description.
 * AutoUpgradeServlet's injected constructor receives the values through the same name constants.
 * ENABLED defaults to false and ORDSAUTH to true. The descriptions come from AutoUpgradeServlet's
 * shared static language resource.
 */
package oracle.upgrade.autoupgrade.rest;

import java.util.Locale;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The AutoUpgradeSettings class contains the definitions of settings used in the API.
 *
*/
@Provides
public abstract class AutoUpgradeSettings {

    /**
     * name of setting ENABLED.
     */
    public static final String ENABLED = "autoupgrade.api.enabled";

    /**
     * value of setting ENABLED.
     */
    @Named(ENABLED)
    private static final ConfigurationSetting
            _ENABLED = ConfigurationSetting.setting(false, new Translatable() {
        // With the default of false, the servlet's checkEnabled answers every GET and POST with a
        // failed JSON status until the setting is turned on.
        @Override
        public String toString(final Iterable<Locale> localePreference) {
            // The locale preference is ignored, so the description always comes from entxt,
            // whatever locale is requested.
            return AutoUpgradeServlet.lang.entxt("SETUP_ENABLE");
        }
    });

    /**
     * name of setting AULOCATION.
     */
    public static final String AULOCATION = "autoupgrade.api.aulocation";

    /**
     * value of setting AULOCATION.
     */
    @Named(AULOCATION)
    private static final ConfigurationSetting
            _AULOCATION = ConfigurationSetting.setting("", new Translatable() {
        // This value is passed to Env.initialize on every request through the servlet's
        // checkSettings.
        @Override
        public String toString(final Iterable<Locale> localePreference) {
            return AutoUpgradeServlet.lang.entxt("SETUP_AUTOUPGRADE_LOCATION");
        }
    });

    /**
     * name of setting LOGLOCATION.
     */
    public static final String LOGLOCATION = "autoupgrade.api.loglocation";

    /**
     * value of setting LOGLOCATION.
     */
    @Named(LOGLOCATION)
    private static final ConfigurationSetting
            _LOGLOCATION = ConfigurationSetting.setting("", new Translatable() {
        @Override
        public String toString(final Iterable<Locale> localePreference) {
            return AutoUpgradeServlet.lang.entxt("SETUP_LOG_LOCATION");
        }
    });

    /**
     * name of setting JVMLOCATION.
     */
    public static final String JVMLOCATION = "autoupgrade.api.jvmlocation";

    /**
     * value of setting JVMLOCATION.
     */
    @Named(JVMLOCATION)
    private static final ConfigurationSetting
            _JVMLOCATION = ConfigurationSetting.setting("", new Translatable() {
        @Override
        public String toString(final Iterable<Locale> localePreference) {
            return AutoUpgradeServlet.lang.entxt("SETUP_JVM_LOCATION");
        }
    });

    /**
     * name of setting ORDSAUTH.
     */
    public static final String ORDSAUTH = "autoupgrade.api.ordsauth";

    /**
     * value of setting ORDSAUTH.
     */
    @Named(ORDSAUTH)
    private static final ConfigurationSetting
            _ORDSAUTH = ConfigurationSetting.setting(true, new Translatable() {
        // With the default of true, the servlet's service rejects any user not in the "AutoUpgrade
        // Administrator" role with 401, before the enabled check.
        @Override
        public String toString(final Iterable<Locale> localePreference) {
            return AutoUpgradeServlet.lang.entxt("SETUP_ORDSAUTH");
        }
    });
}
