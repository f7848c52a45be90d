package oracle.upgrade.autoupgrade.config;

import java.util.Collections;
import java.util.List;

import oracle.commons.config.CommonSettings;
import oracle.commons.config.CommonSettingsBuilder;
import oracle.commons.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * The settings of the upgrade utility: the common settings with the upgrade configs, system
 * parameters and jobs. The instance is the one {@link Settings} holds.
 */
public final class UpgradeSettings extends CommonSettings<UpgradeConfig, UpgradeSysParameter, UpgradeJob> {

    private static final long serialVersionUID = 1L;

    /**
     * Only the Builder makes settings.
     */
    private UpgradeSettings(final Builder builder) {
        super(builder);
    }

    /**
     * @return the current settings
     * @throws IllegalStateException when no settings were set yet
     * @throws ClassCastException when the current settings are not the upgrade utility's
     */
    public static UpgradeSettings getInstance() {
        return (UpgradeSettings) Settings.getInstance();
    }

    @Override
    public UpgradeSysParameter getLsjNoConsoleTimerParameter() {
        // The common framework reads its timers through the upgrade utility's own parameters.
        return UpgradeSysParameter.LSJ_NO_CONSOLE_TIMER;
    }

    @Override
    public UpgradeSysParameter getSystemChecksAbortTimer() {
        return UpgradeSysParameter.DB_CHECKS_ABORT_TIMER;
    }

    /**
     * The upgrade utility makes no HTTP requests of its own, so no code is retried.
     */
    @Override
    public List<Integer> getRetryHttpCodes() {
        return Collections.emptyList();
    }

    /**
     * Builds the upgrade settings; {@link #createAndSet()} also makes them the current ones.
     */
    public static final class Builder
            extends CommonSettingsBuilder<UpgradeConfig, UpgradeSysParameter, UpgradeJob, UpgradeSettings, Builder> {

        @Override
        public UpgradeSettings create() {
            // create alone leaves the current settings unchanged.
            return new UpgradeSettings(this);
        }

        @Override
        public UpgradeSettings createAndSet() {
            final UpgradeSettings settings = create();
            // Replaces the current settings, so getInstance returns these from now on.
            Settings.setInstance(settings);
            return settings;
        }
    }
}
