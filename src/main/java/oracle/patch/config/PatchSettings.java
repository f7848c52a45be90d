package oracle.patch.config;

import java.util.Arrays;
import java.util.List;

import oracle.commons.config.CommonSettings;
import oracle.commons.config.CommonSettingsBuilder;
import oracle.commons.config.Settings;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchSysParameter;

/**
 * The settings of the patch utility: the common settings with the patch configs, system
 * parameters and jobs. The instance is the one {@link Settings} holds.
 */
public final class PatchSettings extends CommonSettings<PatchConfig, PatchSysParameter, PatchJob> {

    private static final long serialVersionUID = 1L;

    /**
     * Private, so an instance is only made through the Builder.
     */
    private PatchSettings(final Builder builder) {
        super(builder);
    }

    /**
     * @return the current settings
     * @throws IllegalStateException when no settings were set yet
     * @throws ClassCastException when the current settings are not the patch utility's
     */
    public static PatchSettings getInstance() {
        // The cast fails when another utility's settings were made current.
        return (PatchSettings) Settings.getInstance();
    }

    @Override
    public PatchSysParameter getLsjNoConsoleTimerParameter() {
        return PatchSysParameter.LSJ_NO_CONSOLE_TIMER;
    }

    @Override
    public PatchSysParameter getSystemChecksAbortTimer() {
        return PatchSysParameter.DB_CHECKS_ABORT_TIMER;
    }

    /**
     * Downloads are tried again on a timeout, on too many requests and on the passing failures
     * of a server.
     */
    @Override
    public List<Integer> getRetryHttpCodes() {
        // Codes missing from this list, 501 among them, are not in the retry set.
        return Arrays.asList(408, 429, 500, 502, 503, 504);
    }

    /**
     * Builds the patch settings; {@link #createAndSet()} also makes them the current ones.
     */
    public static final class Builder
            extends CommonSettingsBuilder<PatchConfig, PatchSysParameter, PatchJob, PatchSettings, Builder> {

        @Override
        public PatchSettings create() {
            return new PatchSettings(this);
        }

        @Override
        public PatchSettings createAndSet() {
            // create() alone leaves the current settings unchanged; only this method makes
            // getInstance() return the new instance.
            final PatchSettings settings = create();
            Settings.setInstance(settings);
            return settings;
        }
    }
}
