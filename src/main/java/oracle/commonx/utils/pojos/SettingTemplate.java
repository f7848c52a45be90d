/*
 * Resource path templates whose "{0}" placeholder becomes the running utility's lower-cased
 * internal name, or "N/A" when no utility is set. The substitution is done once, when the enum
 * initializes.
 */
package oracle.commonx.utils.pojos;

import java.util.Locale;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;

public enum SettingTemplate {

    INTERNAL_SETTING("{0}/templates/{0}_internal_settings.properties");

    private final String val;

    SettingTemplate(String val) {
        // Locale.ENGLISH keeps the lower-casing the same whatever the default locale is; the
        // result is fixed for the JVM's life, so later BootSettings changes have no effect.
        String internalName = BootSettings.getOptions().getUtility().map(Utility::getInternalName).map(name -> name.toLowerCase(Locale.ENGLISH)).orElse("N/A");
        this.val = val.replace("{0}", internalName);
    }

    public String val() {
        return val;
    }
}
