/*
 * Runs every validation rule supplied by the subclass against each configured entry, but only on
 * the first execution; later runs pass straight to the next link. A failing rule adds a starred
 * summary and its optional details to a localized report, and its English details to a parallel
 * report. A nonempty localized report is logged with both texts and turned into a
 * ConfigurationError, so the chain stops before nextLink is reached.
 */
package oracle.commonx.config.links;

import java.util.List;
import java.util.function.Supplier;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * Common base class to all GEARs to verify and validate job rules.
 * A job rule is basically a collection of Validation rules that check if a rule is in place or not.
 *
 * @param <CONFIG> extension of @{@link CommonConfig}
 * @param <GEAR>   Specific GEAR implementation which provides getValidations() implementation
 */
public abstract class JobRulesValidator<CONFIG extends CommonConfig, GEAR extends CommonGear<?, CONFIG, ?, ?>>
        extends CLILink<GEAR> {

    /**
     * The settings are fetched through the supplier inside process, not in the constructor; get()
     * is called once for the deploy mode and once for the entries.
     */
    private final Supplier<CommonSettings<CONFIG, ?, ?>> settings;

    public JobRulesValidator(final Supplier<CommonSettings<CONFIG, ?, ?>> settings) {
        this.settings = settings;
    }

    protected abstract List<Validable<CONFIG>> getValidations(GEAR gear);

    @Override
    public void process(final GEAR gear) {

        final UpgLogger logger = gear.getLogger();
        final StringBuilder reportFindings = new StringBuilder();
        final StringBuilder reportFindingsEN = new StringBuilder();
        final Language lang = Language.getInstance();

        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }

        final DeployMode deployMode = settings.get().getDepMode();

        for (final CONFIG uc : settings.get().getConfigEntries()) {
            // getValidations is called anew for each config entry.
            for (final Validable<CONFIG> rule : getValidations(gear)) {
                if (rule.appliesTo(uc, deployMode)) {
                    if (!rule.isValidSetup(uc, deployMode)) {
                        reportFindings.append("*")
                                .append(rule.validationSummary())
                                .append(Constants.NEW_LINE);

                        rule.getBrokenRuleDetails().ifPresent(reportFindings::append);
                        // The English report gets no summary line, so it holds only the details
                        // that rules provide in English.
                        rule.getBrokenRuleDetailsEN().ifPresent(reportFindingsEN::append);

                        reportFindings.append(Constants.NEW_LINE);
                        // Stops checking the remaining rules of this config entry
                        if (rule.stopProcessing()) {
                            // The break leaves only the inner loop, so the next config entry is
                            // still checked.
                            break;
                        }
                    }
                }
            }
        }

        // Only the localized report decides failure. If the failing rules gave no English details,
        // the error is still raised with an empty English log text.
        if (reportFindings.length() > 0) {
            logger.error(reportFindingsEN.toString(), reportFindings.toString());
            final String message = Constants.NEW_LINE + lang.txt("JRV_M1", BootSettings.utilityName.get()) + Constants.NEW_LINE
                    + Constants.NEW_LINE + reportFindings;

            throw new ConfigurationError(message);
        }

        nextLink(gear);
    }
}
