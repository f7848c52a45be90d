package oracle.commons.config;

import java.util.Objects;

/**
 * Gives access to the settings of the running utility, whichever it is. The settings are set once
 * the boot chain has made them.
 */
public final class Settings {

    /**
     * Set by the utility's settings builder; not synchronized, so it is set before the job
     * threads start.
     */
    private static CommonSettings<?, ?, ?> settings = null;

    private Settings() {
    }

    /**
     * @return the current settings
     * @throws IllegalStateException when no settings were set yet
     */
    public static CommonSettings<?, ?, ?> getInstance() {
        if (settings == null) {
            // A read before the boot chain sets the settings fails here rather than handing out
            // null.
            throw new IllegalStateException();
        }
        return settings;
    }

    /**
     * @return whether settings were set
     */
    public static boolean isSettingsDefined() {
        return settings != null;
    }

    /**
     * Replaces the current settings.
     *
     * @param newSettings the settings, not null
     */
    public static void setInstance(final CommonSettings<?, ?, ?> newSettings) {
        // Null is rejected, so isSettingsDefined becomes true only with a real instance; a later
        // call replaces the earlier settings.
        settings = Objects.requireNonNull(newSettings);
    }
}
