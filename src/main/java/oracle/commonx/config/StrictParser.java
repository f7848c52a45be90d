package oracle.commonx.config;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.commons.config.CliOption;
import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.DeployMode;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Command-line parser that refuses what the default parser lets through: arguments that are no
 * option (an unknown option is one of them when parsing stops at non-options), a mode that is not
 * a user mode, a mode without a configuration, a configuration without a mode and a restore without
 * jobs. Utilities add their own checks in a subclass.
 */
public abstract class StrictParser extends DefaultParser {

    /**
     * Most arguments a sample file creation takes beside its option value: file name and type.
     */
    private static final int MAX_SAMPLE_ARGS = 2;

    private final Language lang = Language.getInstance();

    /**
     * The arguments of the last parse as given, for the error messages.
     */
    protected final StringBuilder sb = new StringBuilder();

    @Override
    public CommandLine parse(final Options options, final String[] arguments, final boolean stopAtNonOption)
            throws ParseException {
        // Cleared on every parse, so the messages show only this call's arguments even if the
        // parser is reused.
        sb.setLength(0);
        sb.append(String.join(" ", arguments));

        // The default parser's own errors, such as a missing option value, come out of here before
        // the checks below.
        final CommandLine cli = super.parse(options, arguments, stopAtNonOption);

        final List<String> extraArgs = cli.getArgList();
        // Leftover arguments are allowed only with the sample option, and at most 2. One or two
        // pass with it; three fail, and any leftover without it fails.
        if (!extraArgs.isEmpty() && (!cli.hasOption(CliOption.CREATE_SAMPLE.val()) || extraArgs.size() > MAX_SAMPLE_ARGS)) {
            throw new ParseException(lang.txt("SP_ERR_1", sb.toString(), String.join(" ", extraArgs)));
        }

        // The checks run in order, and the first failure ends the parse.
        if (cli.hasOption(CliOption.MODE.val())) {
            final String mode = cli.getOptionValue(CliOption.MODE.val());
            // Matching ignores case, and only modes that are their own user mode count.
            if (!isUserMode(mode)) {
                throw new ParseException(lang.txt("SP_ERR_2", mode, userModes()));
            }
            // A mode needs something to run on: a config, a preupgrade run, config values or an
            // automatic config.
            if (!hasConfig(cli) && !hasPreupgrade(cli) && !cli.hasOption(CliOption.CONFIG_VALUES.val())
                    && !cli.hasOption(CliOption.AUTO_CONFIG.val())) {
                throw new ParseException(lang.txt("SP_ERR_4", sb.toString(), CliOption.MODE.val()));
            }
        }

        // A configuration is run in a mode; only the options that stop the run before the mode
        // matters, or choose one themselves, go without it.
        if ((hasConfig(cli) || cli.hasOption(CliOption.CONFIG_VALUES.val())) && !cli.hasOption(CliOption.MODE.val())
                && Stream.of(CliOption.LOAD_PASSWORD, CliOption.ZIP, CliOption.CLEAR_RECOVERY_DATA, CliOption.SYSTEM_RESTORE)
                        .noneMatch(o -> cli.hasOption(o.val()))
                && !(Utilities.isWindows() && cli.hasOption(CliOption.LOAD_WIN_CREDENTIAL.val()))) {
            // The message names whichever of the two options was given, preferring the config.
            throw new ParseException(lang.txt("SP_ERR_3", sb.toString(),
                    hasConfig(cli) ? CliOption.CONFIG.val() : CliOption.CONFIG_VALUES.val()));
        }

        // A restore must say which jobs to restore.
        if (cli.hasOption(CliOption.SYSTEM_RESTORE.val()) && !cli.hasOption(CliOption.JOBS.val())) {
            throw new ParseException(lang.txt("SP_ERR_6", sb.toString(), CliOption.SYSTEM_RESTORE.val(),
                    CliOption.JOBS.val()));
        }

        return cli;
    }

    /**
     * A null mode matches nothing, so a missing value is reported as an invalid mode.
     */
    private static boolean isUserMode(final String mode) {
        return Arrays.stream(DeployMode.values())
                .anyMatch(m -> m.userDeployMode() == m && m.name().equalsIgnoreCase(mode));
    }

    private static String userModes() {
        return Arrays.stream(DeployMode.values())
                .filter(m -> m.userDeployMode() == m)
                .map(m -> m.name().toLowerCase(Locale.ENGLISH))
                .collect(Collectors.joining(", "));
    }

    /**
     * @return true when the command line names the utility's configuration
     */
    protected abstract boolean hasConfig(CommandLine cli);

    /**
     * @return true when the command line asks for a run like the classic preupgrade script
     */
    protected abstract boolean hasPreupgrade(CommandLine cli);
}
