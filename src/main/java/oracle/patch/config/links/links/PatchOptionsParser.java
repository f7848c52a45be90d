package oracle.patch.config.links.links;

import java.util.Map;

import oracle.commons.config.CliOption;
import oracle.commonx.config.CLIParamsVerifier;
import oracle.commonx.config.StrictParser;
import oracle.commonx.config.links.CLIOptionsParser;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.DeployMode;
import oracle.patch.config.PatchSettingsGear;
import oracle.upgrade.autoupgrade.utils.ux.UpgradeConfigFileMaker;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Option parser of the patch utility: the common options. A mode may go without -config, as the
 * patch utility then makes its config from the environment (see {@link NoConfigSupport}).
 */
public final class PatchOptionsParser extends CLIOptionsParser<PatchSettingsGear> {

    private final Language lang = Language.getInstance();

    public PatchOptionsParser(final String[] args) {
        // The strict parse of the arguments is done by PatchStrictParser.
        super(args, arguments -> new CLIParamsVerifier(arguments, PatchStrictParser::new) { });
    }

    /**
     * A run that loads passwords reads the databases as the deploy does, whose upgrade utility
     * takes the keystore.
     */
    @Override
    public void process(final PatchSettingsGear gear) {
        // Runs first so that the load-password flag and any mode given on the command line are
        // already set.
        super.process(gear);
        // Only a run with no mode is changed; a mode given explicitly is kept.
        if (gear.isLoadPassword() && gear.getDeployMode() == null) {
            gear.setDeployMode(DeployMode.DEPLOY);
        }
        nextLink(gear);
    }

    @Override
    protected String createSampleConfigFile(final String[] taskOptions, final Map<String, String> buildInfo,
            final CommandLine commandLine) {
        final String pathCFG = UpgradeConfigFileMaker.createConfigFile(taskOptions, buildInfo, commandLine);
        StdUtil.println(lang.txt("OP_FILE_CREATED", pathCFG));
        return pathCFG;
    }

    @Override
    protected void showHelp() {
        // Help goes to standard error.
        StdUtil.errPrintln(lang.txt("AP_HELP_TEXT"));
    }

    /**
     * The strict parse of the common options, where a mode counts as naming its config. The patch
     * utility keeps no recovery data and restores no jobs, so it refuses the options for them.
     */
    private static final class PatchStrictParser extends StrictParser {

        @Override
        public CommandLine parse(final Options options, final String[] arguments, final boolean stopAtNonOption)
                throws ParseException {
            final CommandLine cli = super.parse(options, arguments, stopAtNonOption);
            // Checked after a full parse, so the error names the refused option.
            for (final CliOption option : new CliOption[] { CliOption.CLEAR_RECOVERY_DATA, CliOption.SYSTEM_RESTORE }) {
                if (cli.hasOption(option.val())) {
                    throw new ParseException(Language.getInstance().txt("SP_ERR_1", sb.toString(), "-" + option.val()));
                }
            }
            return cli;
        }

        @Override
        protected boolean hasConfig(final CommandLine cli) {
            // -mode alone counts as naming a config.
            return cli.hasOption(CliOption.CONFIG.val()) || cli.hasOption(CliOption.MODE.val());
        }

        @Override
        protected boolean hasPreupgrade(final CommandLine cli) {
            // The patch utility never has a preupgrade.
            return false;
        }
    }
}
