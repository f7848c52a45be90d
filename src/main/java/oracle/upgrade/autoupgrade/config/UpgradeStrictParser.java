/*
 * Adds upgrade-specific cross-option checks after the parent StrictParser has parsed the command
 * line. The follower option requires mode, preupgrade limits the allowed modes unless zip is given
 * and forbids config values, and create-sample with two leftover arguments must name config and a
 * known config type. Each violation throws a ParseException with a localized message from
 * Language; otherwise the parsed CommandLine is returned unchanged. The hasConfig and
 * hasPreupgrade overrides report to the parent whether the config or preupgrade option is present.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.List;
import java.util.Locale;

import oracle.commons.config.CliOption;
import oracle.commonx.config.StrictParser;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.utils.ux.ConfigType;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public final class UpgradeStrictParser extends StrictParser {

    private final Language lang = Language.getInstance();

    @Override
    public CommandLine parse(final Options options, final String[] arguments, final boolean stopAtNonOption)
            throws ParseException {
        final CommandLine cli = super.parse(options, arguments, stopAtNonOption);

        // the follower option requires mode
        final boolean iMode = cli.hasOption(CliOption.MODE.val());

        if (cli.hasOption(UpgradeCliOption.FOLLOWER.val()) && !iMode) {
            // The message reuses the parent's sb buffer together with the follower option name.
            throw new ParseException(lang.txt("SP_ERR_3", sb.toString(), UpgradeCliOption.FOLLOWER.val()));
        }

        if (cli.hasOption(UpgradeCliOption.PREUPGRADE.val())) {
            String mode = null;
            if (cli.hasOption(CliOption.MODE.val())) {
                mode = cli.getOptionValue(CliOption.MODE.val());
            }

            // Modes other than analyze, fixups and postfixups, compared without case, require zip;
            // when no mode is given at all this check passes.
            if ((mode != null) && (!mode.equalsIgnoreCase(DeployMode.ANALYZE.name()))
                    && (!mode.equalsIgnoreCase(DeployMode.FIXUPS.name()))
                    && (!mode.equalsIgnoreCase(DeployMode.POSTFIXUPS.name()))) {
                if (!cli.hasOption(CliOption.ZIP.val())) {
                    throw new ParseException(lang.txt("SP_ERR_11"));
                }
            }

            // Config values cannot be combined with preupgrade, whatever the mode.
            if (cli.hasOption(CliOption.CONFIG_VALUES.val())) {
                throw new ParseException(lang.txt("SP_ERR_12", CliOption.CONFIG_VALUES.val()));
            }
        }

        // Only runs when exactly two non-option arguments remain; the second one is treated as the
        // config type to validate, and any other count skips the block.
        if (cli.hasOption(CliOption.CREATE_SAMPLE.val()) && cli.getArgList().size() == 2) {
            final List<String> cliArgList = cli.getArgList();

            final String lastParam = cliArgList.get(1);

            final String[] createSampleOptions = cli.getOptionValues(CliOption.CREATE_SAMPLE.val());

            // Lower-casing with Locale.ENGLISH keeps the comparison independent of the default
            // locale's casing rules.
            final String subParam = createSampleOptions[0].toLowerCase(Locale.ENGLISH);
            if (!subParam.equals(CliOption.CONFIG.val())) {
                throw new ParseException(lang.txt("SP_ERR_5", CliOption.CREATE_SAMPLE.val(), lastParam));
            }
            // Both failures share message SP_ERR_5, which names the create-sample option and the
            // rejected argument.
            if (!ConfigType.isConstant(lastParam)) {
                throw new ParseException(lang.txt("SP_ERR_5", CliOption.CREATE_SAMPLE.val(), lastParam));
            }

        }

        return cli;
    }

    @Override
    protected boolean hasConfig(final CommandLine cli) {
        return cli.hasOption(CliOption.CONFIG.val());
    }

    @Override
    protected boolean hasPreupgrade(final CommandLine cli) {
        return cli.hasOption(UpgradeCliOption.PREUPGRADE.val());
    }

}
